/*
 * Rebuilds one DownloadItem from a JSON object. id, url and name are required, and every other key
 * falls back to a default, so a record that lacks later keys still loads.
 */
package json;

import app.download.DownloadItem;
import app.download.DownloadStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the stored form of downloads.json back; the inverse of DownloadItem.toJson.
 */
public final class DownloadsJson {

    private DownloadsJson() {
    }

    public static DownloadItem parseItem(JSONObject json) throws Exception {
        // getString throws when id, url or name is missing, so such a record fails as a whole.
        DownloadItem item = new DownloadItem(json.getString("id"), json.getString("url"), json.getString("name"),
                json.optString("mime", ""), json.optString("ua", ""), json.optString("ref", ""), json.optString("cookies", ""),
                json.optLong("created", 0L));
        // An unknown state name makes valueOf throw; a missing state reads as QUEUED.
        item.state = DownloadStatus.valueOf(json.optString("state", DownloadStatus.QUEUED.name()));
        item.error = json.optString("error", "");
        item.total = json.optLong("total", -1L);
        item.lastModified = json.optString("lm", "");
        item.etag = json.optString("etag", "");
        // A missing range key counts as range support.
        item.rangeSupported = json.optBoolean("range", true);
        item.chunkSize = json.optLong("chunk", 0L);
        JSONArray pos = json.optJSONArray("pos");
        // A missing pos array gives an empty positions array, never null.
        long[] positions = new long[pos == null ? 0 : pos.length()];
        for (int i = 0; i < positions.length; i++) {
            // A non-numeric element makes getLong throw.
            positions[i] = pos.getLong(i);
        }
        item.chunkPositions = positions;
        item.done = json.optBoolean("done", false);
        item.finalPath = json.optString("final", "");
        item.extractedCount = json.optInt("xcount", 0);
        item.archiveDeleted = json.optBoolean("xdel", false);
        item.playUrl = json.optString("xplay", "");
        item.playMime = json.optString("xplaymime", "");
        item.doneAt = json.optLong("doneAt", 0L);
        return item;
    }
}

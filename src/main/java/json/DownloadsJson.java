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

    public static DownloadItem parseItem(JSONObject o) throws Exception {
        DownloadItem item = new DownloadItem(o.getString("id"), o.getString("url"), o.getString("name"),
                o.optString("mime", ""), o.optString("ua", ""), o.optString("ref", ""), o.optString("cookies", ""),
                o.optLong("created", 0L));
        item.state = DownloadStatus.valueOf(o.optString("state", DownloadStatus.QUEUED.name()));
        item.error = o.optString("error", "");
        item.total = o.optLong("total", -1L);
        item.lastModified = o.optString("lm", "");
        item.etag = o.optString("etag", "");
        item.rangeSupported = o.optBoolean("range", true);
        item.chunkSize = o.optLong("chunk", 0L);
        JSONArray pos = o.optJSONArray("pos");
        long[] positions = new long[pos == null ? 0 : pos.length()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = pos.getLong(i);
        }
        item.chunkPositions = positions;
        item.done = o.optBoolean("done", false);
        item.finalPath = o.optString("final", "");
        item.extraCount = o.optInt("xcount", 0);
        item.extraDelete = o.optBoolean("xdel", false);
        item.playUrl = o.optString("xplay", "");
        item.playMime = o.optString("xplaymime", "");
        item.doneAt = o.optLong("doneAt", 0L);
        return item;
    }
}

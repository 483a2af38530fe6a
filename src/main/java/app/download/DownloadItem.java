/*
 * Holds one download's request data and its changing progress, which worker threads write and the
 * screen reads. A body is split into chunks of chunkSize bytes, and chunkPositions[i] is the
 * absolute offset reached inside chunk i. updateDownloaded turns that layout into the downloaded
 * byte count, and getProgress chooses which counter to report from the state and the extracting
 * flag. toJson writes only the persistent subset. DownloadManager.loadState rebuilds downloaded
 * with updateDownloaded after parsing, because that field is not stored.
 */
package app.download;

import java.util.Locale;
import java.util.regex.Pattern;

import app.downloads.ui.AppHelpers;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadItem {
    public final java.lang.String id;
    public final java.lang.String url;
    public java.lang.String name;
    public java.lang.String mime;
    public final java.lang.String userAgent;
    public final java.lang.String referer;
    public final java.lang.String cookies;
    public final long created;
    /**
     * volatile makes each write visible across threads, but updates that read and then write a
     * field are not atomic.
     */
    public volatile app.download.DownloadStatus state;
    public volatile java.lang.String error;
    public volatile long total;
    public volatile java.lang.String lastModified;
    public volatile java.lang.String etag;
    public volatile boolean rangeSupported;
    public volatile long chunkSize;
    /**
     * Chunk i starts at i * chunkSize, and its entry is an absolute offset rather than a count
     * within the chunk.
     */
    public volatile long[] chunkPositions;
    public volatile java.lang.String finalPath;
    public volatile java.lang.String tempPath;
    public volatile long moved;
    public volatile boolean done;
    public volatile int extractedCount;
    public volatile boolean archiveDeleted;
    public volatile java.lang.String playUrl;
    public volatile java.lang.String playMime;
    public volatile long doneAt;
    public volatile boolean extracting;
    public volatile long extractDone;
    public volatile long extractTotal;
    public volatile long downloaded;
    public volatile long lastUpdate;
    public volatile boolean stopped;
    // Extraction state shown by the downloads screen and the notification (not saved).
    public volatile boolean preparing;
    public volatile java.lang.String extractError = "";
    public volatile java.lang.String extractedPath;
    // Download speed in bytes per second, measured by the manager's one-second tick.
    public volatile long speed;

    public DownloadItem(java.lang.String id, java.lang.String url, java.lang.String name, java.lang.String mime, java.lang.String userAgent, java.lang.String referer, java.lang.String cookies, long created) {
        this.id = id;
        this.url = url;
        this.name = name;
        this.mime = mime;
        this.userAgent = userAgent;
        this.referer = referer;
        this.cookies = cookies;
        this.created = created;
        this.state = DownloadStatus.QUEUED;
        this.error = "";
        // -1 marks an unknown size, so getProgress and updateDownloaded report 0 until it is set.
        this.total = -1L;
        this.lastModified = "";
        this.etag = "";
        this.rangeSupported = true;
        // An empty array sends updateDownloaded down the branch that has no chunk layout.
        this.chunkPositions = new long[0];
        this.finalPath = "";
        this.playUrl = "";
        this.playMime = "";
        this.tempPath = "";
    }

    /**
     * Inclusive last byte of chunk i, capped at total - 1. With total 250 and chunkSize 100, chunk
     * 0 ends at 99 and chunk 2 at min(250, 300) - 1 = 249.
     */
    public final long getChunkEnd(int i) {
        return Math.min(this.total, (long) (i + 1) * this.chunkSize) - 1;
    }

    /**
     * Lowercases the name and strips a trailing " (n)" copy suffix together with an optional
     * ".bin". "Show.ZIP (1).bin" becomes "show.zip", but "clip (2).mp4" keeps its suffix because
     * the pattern is anchored at the end.
     */
    public final java.lang.String getBaseName() {
        java.lang.String lowerCase = this.name.toLowerCase(Locale.ROOT);
        Pattern pattern = Pattern.compile("\\s\\(\\d+\\)(\\.bin)?$");
        java.lang.String stripped = pattern.matcher(lowerCase).replaceAll("");
        return stripped;
    }

    public final java.lang.String getExtension() {
        // Takes the text after the last dot of the base name, so "a.tar.gz" gives "gz" and a name
        // without a dot gives "".
        return StringsKt.substringAfterLast(getBaseName(), '.', "");
    }

    /**
     * Extraction progress takes priority over the download state. COMPLETED reports 1 even if the
     * size is unknown, and MOVING uses moved instead of downloaded. Every branch returns 0 when
     * its denominator is not positive. For example, extractDone 30 over extractTotal 120 gives
     * 0.25.
     */
    public final float getProgress() {
        if (this.extracting) {
            long extractTotal = this.extractTotal;
            if (extractTotal <= 0) {
                return 0.0f;
            }
            return AppHelpers.coerceIn01((float) this.extractDone / this.extractTotal);
        } else if (this.state == DownloadStatus.COMPLETED) {
            return 1.0f;
        } else {
            if (this.state == DownloadStatus.MOVING) {
                long total = this.total;
                if (total <= 0) {
                    return 0.0f;
                }
                return AppHelpers.coerceIn01((float) this.moved / this.total);
            }
            long total = this.total;
            if (total <= 0) {
                return 0.0f;
            }
            return AppHelpers.coerceIn01((float) this.downloaded / this.total);
        }
    }

    /**
     * DownloadManager.loadState uses this check to turn running entries into PAUSED, and
     * getActiveItems uses it to decide whether the service is started.
     */
    public final boolean isActive() {
        // The extracting flag counts even when state says paused or finished.
        return this.state == DownloadStatus.QUEUED || this.state == DownloadStatus.DOWNLOADING || this.state == DownloadStatus.MOVING || this.extracting;
    }

    /**
     * The base name is already lowercased, so "Movie.ZIP (1).bin" counts as an archive.
     */
    public final boolean isArchive() {
        java.lang.String baseName = getBaseName();
        return StringsKt.endsWith(baseName, ".rar", false) || StringsKt.endsWith(baseName, ".zip", false) || StringsKt.endsWith(baseName, ".7z", false);
    }

    public final void updateDownloaded() {
        long downloaded;
        long[] positions = this.chunkPositions;
        long chunkSize = this.chunkSize;
        // Without a chunk layout or a known size, a completed item counts as fully downloaded and
        // every other item counts as 0.
        if (chunkSize <= 0 || this.total <= 0 || positions.length == 0) {
            downloaded = this.state == DownloadStatus.COMPLETED && this.total > 0 ? this.total : 0;
        } else {
            // Sums the bytes already written in each chunk.
            long sum = 0;
            for (int i = 0; i < positions.length; i++) {
                // Each chunk adds its offset minus its start, with overshoot past the chunk end
                // cut off and the result floored at 0. With total 250, chunkSize 100 and positions
                // [100, 150, 200], the chunks give 100 + 50 + 0 = 150.
                sum += AppHelpers.coerceAtLeastLong(Math.min(positions[i], getChunkEnd(i) + 1) - (((long) i) * this.chunkSize), 0);
            }
            downloaded = sum;
        }
        this.downloaded = downloaded;
    }

    /**
     * The state is stored by its enum name, and the chunk positions are stored as a JSON array in
     * chunk order.
     */
    public final JSONObject toJson() {
        try {
            JSONArray positionsJson = new JSONArray();
            long[] positions = this.chunkPositions;
            int length = positions.length;
            for (int i = 0; i < length; i++) {
                positionsJson.put(positions[i]);
            }
            // These keys are the stored format of downloads.json. extracting, extractDone, extractTotal,
            // downloaded, moved, tempPath and stopped are not saved.
            JSONObject json = new JSONObject().put("id", this.id).put("url", this.url).put("name", this.name).put("mime", this.mime).put("ua", this.userAgent).put("ref", this.referer).put("cookies", this.cookies).put("created", this.created).put("state", this.state.name()).put("error", this.error).put("total", this.total).put("lm", this.lastModified).put("etag", this.etag).put("range", this.rangeSupported).put("chunk", this.chunkSize).put("pos", positionsJson).put("done", this.done).put("final", this.finalPath).put("xcount", this.extractedCount).put("xdel", this.archiveDeleted).put("xplay", this.playUrl).put("xplaymime", this.playMime).put("doneAt", this.doneAt);
            return json;
        } catch (Throwable t) {
            // JSONObject.put declares the checked JSONException, so it is rethrown unchecked and
            // toJson needs no throws clause.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates as it is and the
        // return value is never produced.
        throw (T) thrown;
    }
}

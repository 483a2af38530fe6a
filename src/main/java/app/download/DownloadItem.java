package app.download;

import java.util.Locale;
import java.util.regex.Pattern;

import app.downloads.ui.AppHelpers;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request data of one download plus its progress; mutable fields are volatile so a write on one
 * thread is seen on others.
 */
public final class DownloadItem {
    public final java.lang.String id;
    public final java.lang.String url;
    public java.lang.String name;
    public java.lang.String mime;
    public final java.lang.String userAgent;
    public final java.lang.String referer;
    public final java.lang.String cookies;
    public final long created;
    public volatile app.download.DownloadStatus state;
    public volatile java.lang.String error;
    public volatile long total;
    public volatile java.lang.String lastModified;
    public volatile java.lang.String etag;
    public volatile boolean rangeSupported;
    public volatile long chunkSize;
    public volatile long[] chunkPositions;
    public volatile java.lang.String finalPath;
    public volatile java.lang.String tempPath;
    public volatile long moved;
    public volatile boolean done;
    public volatile int extraCount;
    public volatile boolean extraDelete;
    public volatile java.lang.String playUrl;
    public volatile java.lang.String playMime;
    public volatile long doneAt;
    public volatile boolean active;
    public volatile long activeDone;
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
        // New items are queued; total -1 means the size is not yet known.
        this.state = DownloadStatus.QUEUED;
        this.error = "";
        this.total = -1L;
        this.lastModified = "";
        this.etag = "";
        this.rangeSupported = true;
        this.chunkPositions = new long[0];
        this.finalPath = "";
        this.playUrl = "";
        this.playMime = "";
        this.tempPath = "";
    }

    public final long getChunkEnd(int i) {
        // Last byte index of chunk i, capped at the file's end. With total 2500 and chunkSize
        // 1000, chunk 0 ends at 999 and chunk 2 at 2499.
        return Math.min(this.total, (long) (i + 1) * this.chunkSize) - 1;
    }

    public final java.lang.String getBaseName() {
        java.lang.String lowerCase = this.name.toLowerCase(Locale.ROOT);
        // Lowercases and strips a trailing " (n)" copy suffix with optional ".bin": "Film.zip (3)"
        // becomes "film.zip".
        Pattern compile = Pattern.compile("\\s\\(\\d+\\)(\\.bin)?$");
        java.lang.String replaceAll = compile.matcher(lowerCase).replaceAll("");
        return replaceAll;
    }

    public final java.lang.String getExtension() {
        return StringsKt.substringAfterLast(getBaseName(), '.', "");
    }

    public final float getProgress() {
        // While a task runs, its own counters are used; a total of zero or less gives 0 rather
        // than NaN or Infinity.
        if (this.active) {
            long j = this.extractTotal;
            if (j <= 0) {
                return 0.0f;
            }
            return AppHelpers.coerceIn01((float) this.activeDone / this.extractTotal);
        } else if (this.state == DownloadStatus.COMPLETED) {
            return 1.0f;
        } else {
            if (this.state == DownloadStatus.MOVING) {
                long j2 = this.total;
                if (j2 <= 0) {
                    return 0.0f;
                }
                return AppHelpers.coerceIn01((float) this.moved / this.total);
            }
            long j3 = this.total;
            if (j3 <= 0) {
                return 0.0f;
            }
            return AppHelpers.coerceIn01((float) this.downloaded / this.total);
        }
    }

    public final boolean isActive() {
        // The active flag counts even when state says paused or finished.
        return this.state == DownloadStatus.QUEUED || this.state == DownloadStatus.DOWNLOADING || this.state == DownloadStatus.MOVING || this.active;
    }

    public final boolean isArchive() {
        java.lang.String baseName = getBaseName();
        return StringsKt.endsWith(baseName, ".rar", false) || StringsKt.endsWith(baseName, ".zip", false) || StringsKt.endsWith(baseName, ".7z", false);
    }

    public final void updateDownloaded() {
        long j;
        long[] jArr = this.chunkPositions;
        long j2 = this.chunkSize;
        // Without chunk data or a known size, only a completed item with a positive total counts
        // as fully downloaded.
        if (j2 <= 0 || this.total <= 0 || jArr.length == 0) {
            j = this.state == DownloadStatus.COMPLETED && this.total > 0 ? this.total : 0;
        } else {
            // Sums the bytes already written in each chunk.
            long j3 = 0;
            for (int i = 0; i < jArr.length; i++) {
                // Each chunk adds its position minus its start, capped at its end and floored at
                // 0. chunkSize 1000, total 2500, positions [1000, 1400, 2600] give 1000 + 400 +
                // 500 = 1900.
                j3 += AppHelpers.coerceAtLeastLong(Math.min(jArr[i], getChunkEnd(i) + 1) - (((long) i) * this.chunkSize), 0);
            }
            j = j3;
        }
        this.downloaded = j;
    }

    public final JSONObject toJson() {
        try {
            JSONArray jSONArray = new JSONArray();
            long[] jArr = this.chunkPositions;
            int length = jArr.length;
            for (int i = 0; i < length; i++) {
                jSONArray.put(jArr[i]);
            }
            // These keys are the stored format of downloads.json. active, activeDone, extractTotal,
            // downloaded, moved, tempPath and stopped are not saved.
            JSONObject put = new JSONObject().put("id", this.id).put("url", this.url).put("name", this.name).put("mime", this.mime).put("ua", this.userAgent).put("ref", this.referer).put("cookies", this.cookies).put("created", this.created).put("state", this.state.name()).put("error", this.error).put("total", this.total).put("lm", this.lastModified).put("etag", this.etag).put("range", this.rangeSupported).put("chunk", this.chunkSize).put("pos", jSONArray).put("done", this.done).put("final", this.finalPath).put("xcount", this.extraCount).put("xdel", this.extraDelete).put("xplay", this.playUrl).put("xplaymime", this.playMime).put("doneAt", this.doneAt);
            return put;
        } catch (Throwable t) {
            // A JSONException from put is rethrown unchecked.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

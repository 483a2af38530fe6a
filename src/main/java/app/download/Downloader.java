/*
 * Runs one download to completion on the calling thread and records the outcome on its
 * DownloadItem. run resets the item, calls download for the HTTP part unless an earlier run
 * finished it, then copies the .part file into the public downloads folder and picks the final
 * state from stopCode, errorMessage and completion. download sends one probe request, then either
 * reads the probe body as a single stream or plans fixed-size chunks and starts worker threads
 * that share the file channel and a claimed array. stopCode, errorMessage and the connections set
 * are shared with those threads and with whoever pauses or removes the task; every loop polls
 * isStopped and disconnectAll breaks blocked reads.
 */
package app.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.messaging.TaskRunnable;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one item: probes the size and range support, then fetches the file in chunks on as many
 * connections as the "connections" setting says (one stream when the server has no ranges), resuming
 * from the saved chunk positions and the .part file, and finally moves it into Download/ObsaTra.
 */
public final class Downloader implements Runnable {
    // Chunks are never smaller than this, so small files use fewer connections.
    private static final long MIN_CHUNK = 64 * 1024;

    public final Context context;
    public final DownloadItem task;
    // 0 running, 1 pause requested, 2 removed.
    public volatile int stopCode;
    // First fatal error of a worker; null while there is none.
    public volatile String errorMessage;
    // Bytes counted at the manager's previous tick, for the speed.
    public long lastBytes;
    /**
     * Guarded by its own monitor: open adds each connection, release removes it, and disconnectAll
     * works from a snapshot.
     */
    private final Set<HttpURLConnection> connections = new HashSet<>();

    public Downloader(Context context, DownloadItem task) {
        this.context = context;
        this.task = task;
    }

    /**
     * Pause, removal and any recorded error all count as stopped, so one error halts every worker
     * at its next check.
     */
    public boolean isStopped() {
        return stopCode != 0 || errorMessage != null;
    }

    /** Closes every open connection, so blocked reads fail at once. */
    public void disconnectAll() {
        ArrayList<HttpURLConnection> open;
        synchronized (connections) {
            // Copied under the lock so the disconnect calls happen outside it and do not hold up
            // open or release on other threads.
            open = new ArrayList<>(connections);
        }
        for (HttpURLConnection connection : open) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    public static String describeError(Exception e) {
        return UpdateChecker.describeError(e);
    }

    @Override
    public void run() {
        DownloadItem item = task;
        item.state = DownloadStatus.DOWNLOADING;
        item.error = "";
        item.speed = 0L;
        item.lastUpdate = 0L;
        // Persisted before any network work, so a restart sees the item as running with its error
        // cleared.
        DownloadManager.saveState();
        DownloadManager.notifyChanged();
        File part = DownloadManager.getPartFile(item.id);
        boolean completed = false;
        try {
            // done: the HTTP part finished earlier and only the move is left.
            if (!item.done) {
                // Mode "rw" creates the file if it is missing and keeps existing bytes, which
                // chunk resumption relies on.
                try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
                    download(file.getChannel());
                }
            }
            if (!isStopped()) {
                // done is saved before the copy starts, so if the move fails a later run skips
                // straight to moving.
                item.done = true;
                item.state = DownloadStatus.MOVING;
                item.moved = 0L;
                DownloadManager.saveState();
                DownloadManager.notifyChanged();
                moveToDownloads(part);
                part.delete();
                completed = true;
            }
        } catch (Exception e) {
            // Keeps only the first cause; an exception caused by a pause, a removal or an earlier
            // error does not overwrite it.
            if (stopCode == 0 && errorMessage == null) {
                errorMessage = describeError(e);
            }
        }
        // Removal is checked first, so a task removed during the move is deleted even if the copy
        // had already succeeded.
        if (stopCode == 2) {
            // Removed while running: the manager left the files to this task.
            part.delete();
            DownloadManager.deleteFiles(item);
        } else if (completed) {
            item.state = DownloadStatus.COMPLETED;
            item.doneAt = System.currentTimeMillis();
        } else if (stopCode == 1) {
            item.state = DownloadStatus.PAUSED;
        } else {
            item.state = DownloadStatus.FAILED;
            item.error = errorMessage != null ? errorMessage : "Download failed";
        }
        item.speed = 0L;
        // A single-stream download that was paused or failed keeps the item.downloaded value that
        // readStream last wrote.
        if (item.chunkSize > 0 || completed) {
            item.updateDownloaded();
        }
        EventSelector.DOWNLOAD_ENDED.invoke(item);
    }

    private void download(FileChannel channel) throws Exception {
        DownloadItem item = task;
        int wanted = context.getSharedPreferences("settings", 0).getInt("connections", 8);
        // Clamped to 1..8; for example a stored 0 gives 1 and 12 gives 8.
        wanted = Math.max(1, Math.min(8, wanted));
        // The probe asks for bytes=0- without If-Range: a 206 reply means the server honours
        // ranges, and a 200 carries the whole body.
        HttpURLConnection probe = open(0L, -1L, false);
        try {
            int code = probe.getResponseCode();
            if (code != 200 && code != 206) {
                throw new IOException("Server replied HTTP " + code);
            }
            boolean ranges = code == 206;
            long total = -1L;
            if (ranges) {
                String contentRange = probe.getHeaderField("Content-Range");
                // For "bytes 0-999/1000" the text after the last slash gives 1000; a "*" size
                // fails to parse and total stays -1.
                int slash = contentRange == null ? -1 : contentRange.lastIndexOf('/');
                if (slash >= 0) {
                    try {
                        total = Long.parseLong(contentRange.substring(slash + 1).trim());
                    } catch (NumberFormatException unknown) {
                    }
                }
            } else {
                total = probe.getContentLengthLong();
            }
            String etag = probe.getHeaderField("ETag");
            String lastModified = probe.getHeaderField("Last-Modified");
            etag = etag == null ? "" : etag;
            lastModified = lastModified == null ? "" : lastModified;
            // Saved positions count only for the same file on the server.
            boolean resumable = item.chunkSize > 0 && item.total == total && item.etag.equals(etag)
                    && item.lastModified.equals(lastModified) && channel.size() > 0;
            item.rangeSupported = ranges;
            item.total = total;
            item.etag = etag;
            item.lastModified = lastModified;
            // chunkSize 0 marks a single-stream download, and the probe's own body is read, so no
            // second request is made.
            if (!ranges || total <= 0) {
                item.chunkSize = 0L;
                item.chunkPositions = new long[0];
                DownloadManager.saveState();
                readStream(probe, channel);
                return;
            }
            if (!resumable) {
                // Ceiling division spreads the file over the wanted connections: 1,000,000 bytes
                // and 8 connections give 125,000-byte chunks and 8 positions; 100,000 bytes give
                // 65,536-byte chunks and only 2 positions.
                long chunkSize = Math.max(MIN_CHUNK, (total + wanted - 1) / wanted);
                long[] positions = new long[(int) ((total + chunkSize - 1) / chunkSize)];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = i * chunkSize;
                }
                item.chunkSize = chunkSize;
                item.chunkPositions = positions;
            }
        } finally {
            // Runs on both paths, including after readStream has consumed the probe.
            release(probe);
        }
        item.updateDownloaded();
        DownloadManager.saveState();
        // Never more threads than chunks; 2 chunks with 8 wanted start 2 workers.
        int count = Math.max(1, Math.min(wanted, item.chunkPositions.length));
        boolean[] claimed = new boolean[item.chunkPositions.length];
        Thread[] workers = new Thread[count];
        for (int i = 0; i < count; i++) {
            workers[i] = new Thread(new TaskRunnable(this, channel, claimed, 1), "download-" + i);
            workers[i].start();
        }
        for (Thread worker : workers) {
            // All workers must end before the completeness check reads the positions.
            worker.join();
        }
        item.updateDownloaded();
        if (!isStopped()) {
            // A chunk is finished once its position has passed getChunkEnd; any unfinished chunk
            // after a run with no stop fails the download as incomplete.
            for (int i = 0; i < item.chunkPositions.length; i++) {
                if (item.chunkPositions[i] <= item.getChunkEnd(i)) {
                    throw new EOFException("Download incomplete");
                }
            }
        }
    }

    /** One stream from the first byte; used when the server has no ranges or no known size. */
    private void readStream(HttpURLConnection connection, FileChannel channel) throws IOException {
        DownloadItem item = task;
        // Without ranges there is no way to continue, so earlier bytes are discarded and counting
        // restarts at 0.
        channel.truncate(0L);
        item.downloaded = 0L;
        byte[] buf = new byte[131072];
        long pos = 0L;
        InputStream in = connection.getInputStream();
        while (!isStopped()) {
            int n = in.read(buf);
            if (n < 0) {
                break;
            }
            write(channel, buf, n, pos);
            pos += n;
            item.downloaded = pos;
        }
        if (!isStopped()) {
            // A known length that was not reached is an error; otherwise total becomes the bytes
            // actually read, which also replaces an unknown -1.
            if (item.total > 0 && pos < item.total) {
                throw new EOFException("Connection closed early");
            }
            item.total = pos;
        }
    }

    /** Fetches the rest of chunk `index` into its place in the .part file, advancing its position. */
    public void downloadChunk(int index, FileChannel channel, byte[] buf) throws Exception {
        DownloadItem item = task;
        long pos = item.chunkPositions[index];
        long end = item.getChunkEnd(index);
        // A chunk already past its end needs no request.
        if (pos > end) {
            return;
        }
        // If-Range makes a changed file come back as a 200 with the whole body, which is rejected
        // below instead of being written into this chunk.
        HttpURLConnection connection = open(pos, end, true);
        try {
            int code = connection.getResponseCode();
            if (code != 206) {
                throw new IOException(code == 200 ? "The file changed on the server" : "Server replied HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            while (pos <= end && !isStopped()) {
                // The read is capped at the bytes left in this chunk, so it never writes into the
                // next one; with 10 bytes left at most 10 are read.
                int n = in.read(buf, 0, (int) Math.min(buf.length, end - pos + 1));
                if (n < 0) {
                    throw new EOFException("Connection closed early");
                }
                write(channel, buf, n, pos);
                pos += n;
                // Saved after every write, so a resumed run continues from the last byte on disk.
                item.chunkPositions[index] = pos;
            }
        } finally {
            release(connection);
        }
    }

    /** Waits longer after each failure in a row (0.5 s, 1 s, 2 s, ... up to 8 s); returns early once stopped. */
    public void waitBeforeRetry(int consecutiveErrors) {
        // The delay doubles per failure and caps at 8 s: 1 failure waits 500 ms, 3 wait 2,000 ms,
        // 5 or more wait 8,000 ms.
        long until = System.currentTimeMillis() + Math.min(500L << Math.min(consecutiveErrors - 1, 4), 8000L);
        // Sleeping in 100 ms steps lets a pause or removal end the wait within about that time.
        while (!isStopped() && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void write(FileChannel channel, byte[] buf, int n, long pos) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(buf, 0, n);
        // A positional write may write only part of the buffer, hence the loop; it does not move
        // the channel's own position, so threads can write different offsets of the same channel.
        while (buffer.hasRemaining()) {
            channel.write(buffer, pos + buffer.position());
        }
    }

    private HttpURLConnection open(long from, long to, boolean ifRange) throws IOException {
        DownloadItem item = task;
        // No new connection is opened once the task is stopped.
        if (isStopped()) {
            throw new IOException("stopped");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", item.userAgent);
        if (item.referer.length() > 0) {
            connection.setRequestProperty("Referer", item.referer);
        }
        if (item.cookies.length() > 0) {
            connection.setRequestProperty("Cookie", item.cookies);
        }
        // A negative to yields an open-ended range such as "bytes=0-".
        connection.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? Long.toString(to) : ""));
        if (ifRange) {
            // ETag is preferred over Last-Modified as the If-Range validator.
            String validator = item.etag.length() > 0 ? item.etag : item.lastModified;
            if (validator.length() > 0) {
                connection.setRequestProperty("If-Range", validator);
            }
        }
        synchronized (connections) {
            connections.add(connection);
        }
        // A stop that came in while connecting still closes this connection.
        if (isStopped()) {
            connection.disconnect();
        }
        return connection;
    }

    private void release(HttpURLConnection connection) {
        synchronized (connections) {
            connections.remove(connection);
        }
        connection.disconnect();
    }

    /** Copies the finished .part file into Download/ObsaTra; finalPath is set before the copy so a removal finds it. */
    private void moveToDownloads(File part) throws IOException {
        DownloadItem item = task;
        // Without a mime type from the server, one is derived from the file name.
        String mime = item.mime != null && item.mime.length() > 0 ? item.mime : ArchiveExtractionTask.mimeTypeOf(item.name);
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_display_name", item.name);
            values.put("mime_type", mime);
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/ObsaTra");
            // The row is inserted as pending before any bytes are written.
            values.put("is_pending", Integer.valueOf(1));
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Could not create " + item.name);
            }
            item.finalPath = uri.toString();
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Could not open " + item.name + " for writing");
            }
            copy(part, out);
            new DeferredActionTask(resolver, 2, uri).invoke();
        } else {
            File dir = new ArchiveExtractionTask(context, item).getDownloadDir();
            dir.mkdirs();
            int dot = item.name.lastIndexOf('.');
            // dot > 0 keeps a name that starts with a dot whole: "movie.mp4" splits into "movie"
            // and ".mp4", while ".config" gets no extension.
            String base = dot > 0 ? item.name.substring(0, dot) : item.name;
            String extension = dot > 0 ? item.name.substring(dot) : "";
            File target = new File(dir, item.name);
            // Existing files are kept: "name (1).ext", "name (2).ext", ...
            for (int counter = 1; target.exists(); counter++) {
                target = new File(dir, base + " (" + counter + ")" + extension);
            }
            item.finalPath = target.getAbsolutePath();
            copy(part, new FileOutputStream(target));
            // Lets the media index pick up the new file.
            MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, null, null);
        }
    }

    private void copy(File part, OutputStream out) throws IOException {
        DownloadItem item = task;
        byte[] buf = new byte[131072];
        // try-with-resources closes both streams even when a removal aborts the copy.
        try (InputStream in = new FileInputStream(part); OutputStream target = out) {
            int n;
            while ((n = in.read(buf)) >= 0) {
                // Checked for each buffer, so a removal stops the copy quickly and run then
                // deletes the files.
                if (stopCode == 2) {
                    throw new IOException("removed");
                }
                target.write(buf, 0, n);
                // Progress of the move, reset to 0 in run before copying.
                item.moved += n;
            }
        }
    }
}

package app.tasks;

import app.download.DownloadItem;
import app.download.DownloadManager;
import app.download.Downloader;

import java.util.ArrayList;

/**
 * The download manager's runnables: 1 is the one-second tick (progress, speed, a save now and then),
 * 2 tells the change listeners, on the main thread.
 */
public final class TaskRunnable implements Runnable {
    // Ticks between two saves of downloads.json while downloads run.
    private static final int SAVE_EVERY = 5;
    private static int ticks;

    public final int kind;

    public TaskRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            for (Object listener : DownloadManager.listeners) {
                ((DownloadManager.ChangeListener) listener).onChanged();
            }
            return;
        }
        ArrayList<Downloader> running;
        boolean extracting = false;
        synchronized (DownloadManager.lock) {
            running = new ArrayList<>(DownloadManager.activeTasks.values());
            for (DownloadItem item : DownloadManager.items) {
                extracting |= item.extracting;
            }
        }
        if (running.isEmpty()) {
            // A running extraction only writes its progress; the tick shows it.
            if (extracting) {
                DownloadManager.notifyChanged();
            }
            return;
        }
        long now = System.currentTimeMillis();
        for (Downloader downloader : running) {
            DownloadItem item = downloader.task;
            // A single stream counts its bytes itself; chunked downloads are summed from the positions.
            if (item.chunkSize > 0) {
                item.updateDownloaded();
            }
            long elapsed = now - item.lastUpdate;
            if (item.lastUpdate > 0 && elapsed > 0) {
                item.speed = Math.max(0L, (item.downloaded - downloader.lastBytes) * 1000L / elapsed);
            }
            downloader.lastBytes = item.downloaded;
            item.lastUpdate = now;
        }
        if (++ticks % SAVE_EVERY == 0) {
            DownloadManager.saveState();
        }
        DownloadManager.notifyChanged();
    }
}

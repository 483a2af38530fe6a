/*
 * Robolectric tests for the download engine behind DownloadManager. Each test resets the manager's
 * shared static state, then queues or seeds DownloadItem objects. It waits by polling until an
 * item is neither active nor listed in activeTasks. It then checks the item's fields, the bytes
 * written through the MediaFolder provider against StandInServer.byteAt, the persisted
 * downloads.json and the notifications posted. Several tests hold DownloadManager.fileLock around
 * addDownload so that the worker stalls before it writes, which lets queue order, pause and remove
 * be observed mid-flight. The index checks show items kept newest first.
 */
package com.obsatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.download.ArchiveExtractionTask;
import app.download.DownloadItem;
import app.download.DownloadManager;
import app.download.DownloadStartListener;
import app.download.DownloadStatus;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    private Application app;
    /**
     * Content provider registered under the "media" authority. Its root is moved into the cache
     * dir so saved downloads land in the test sandbox. Its rows map and file(Uri) let the tests
     * read back the row values and bytes the engine wrote.
     */
    private MediaFolder media;

    @Before
    public void setUp() {
        // Started before the manager is reset, because init and any later addDownload may begin
        // fetching straight away.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        media = Robolectric.setupContentProvider(MediaFolder.class, "media");
        media.root = new File(app.getCacheDir(), "storage");
        // Static manager state outlives a single test in the same JVM, so every test starts from
        // an empty manager.
        resetDownloads(app);
    }

    /** An empty download manager, as after a fresh start. */
    static void resetDownloads(Application app) {
        // Cleared under DownloadManager.lock, the same lock the tests take whenever they edit
        // items directly.
        synchronized (DownloadManager.lock) {
            DownloadManager.items.clear();
            DownloadManager.activeTasks.clear();
            DownloadManager.tasksById.clear();
        }
        // Clearing initialized lets init run again on the emptied collections. The reload test
        // uses the same pair of steps to read downloads.json back.
        DownloadManager.initialized = false;
        DownloadManager.init(app);
    }

    private static DownloadItem item(String path, String name) {
        return new DownloadItem(UUID.randomUUID().toString(), "https://files.example" + path, name, "", "test", "", "",
                System.currentTimeMillis());
    }

    /**
     * Downloads run on worker threads, so the test polls every 20 ms instead of idling the looper.
     * It fails with "timed out" once 60 s have passed.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Both conditions are needed: the state alone can leave active before the worker's entry is
     * removed from activeTasks, and the checks that follow (files, queue slots) expect the task to
     * be gone.
     */
    private static void finished(DownloadItem it) throws InterruptedException {
        waitFor(() -> !it.isActive() && !DownloadManager.activeTasks.containsKey(it.id));
    }

    /**
     * Notifications are posted with the item id's hashCode as their id, possibly from a worker
     * thread, so this waits until one appears.
     */
    private Notification posted(DownloadItem it) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(it.id.hashCode()) != null);
        return shadowOf(nm).getNotification(it.id.hashCode());
    }

    /**
     * finalPath holds a content Uri string; MediaFolder.file maps it to the file behind that Uri.
     */
    private byte[] saved(DownloadItem it) throws Exception {
        return Files.readAllBytes(media.file(Uri.parse(it.finalPath)).toPath());
    }

    /**
     * Compares the range [from, to) byte by byte with the server's byte at the same offset, so a
     * chunk written at a wrong position fails with the exact index.
     */
    private static void assertServerBytes(byte[] bytes, int from, int to) {
        for (int i = from; i < to; i++) {
            assertEquals("byte " + i, StandInServer.byteAt(i), bytes[i]);
        }
    }

    /**
     * Stored with commit so the connection count is written before the next download reads the
     * "settings" preferences.
     */
    private static void setConnections(Context ctx, int n) {
        ctx.getSharedPreferences("settings", 0).edit().putInt("connections", n).commit();
    }

    @Test
    public void webViewDownloadIsQueuedAndAskedAgainWhenAlreadyListed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadStartListener listener = new DownloadStartListener(activity, new WebView(activity));
        String url = "https://files.example/dl/2000.bin";
        // The filename from Content-Disposition, "show.bin", is used instead of the URL's last
        // segment, and the user agent is kept on the item.
        listener.onDownloadStart(url, "agent", "attachment; filename=\"show.bin\"", "application/octet-stream", 2000);
        DownloadItem it = DownloadManager.items.get(0);
        assertEquals("show.bin", it.name);
        assertEquals("agent", it.userAgent);
        finished(it);
        assertEquals(DownloadStatus.COMPLETED, it.state);
        assertServerBytes(saved(it), 0, 2000);

        // Starting the same URL again does not add an item at once; a dialog asks first, and only
        // its positive button queues a second entry.
        listener.onDownloadStart(url, "agent", "attachment; filename=\"show.bin\"", "application/octet-stream", 2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DownloadManager.items.size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, DownloadManager.items.size());
        // The new entry sits at index 0, newest first; it is waited for so its worker does not run
        // on into the next test.
        finished(DownloadManager.items.get(0));
    }

    @Test
    public void chunkedDownloadLandsInDownloadFolderWithTheServerBytes() throws Exception {
        // With three connections, the 400000-byte file is expected to be fetched as three chunks,
        // one position per chunk.
        setConnections(app, 3);
        DownloadItem it = item("/dl/400000.bin", "episode.bin");
        DownloadManager.addDownload(app, it);
        finished(it);

        assertEquals(DownloadStatus.COMPLETED, it.state);
        assertEquals(3, it.chunkPositions.length);
        assertTrue(it.rangeSupported);
        byte[] bytes = saved(it);
        assertEquals(400000, bytes.length);
        assertServerBytes(bytes, 0, bytes.length);
        ContentValues row = media.rows.get(Uri.parse(it.finalPath));
        assertEquals("Download/ObsaTra", row.getAsString("relative_path"));
        // An is_pending value of 0 means the media row was published once the bytes were in place.
        assertEquals(0, (int) row.getAsInteger("is_pending"));
        // The temporary part file is gone once the download has moved to its final Uri.
        assertFalse(DownloadManager.getPartFile(it.id).exists());
        assertTrue(it.doneAt > 0);
        assertEquals("Download complete", posted(it).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void serverWithoutRangesIsReadAsOneStream() throws Exception {
        // The /noranges/ path makes the engine fall back to a single stream, recorded as
        // rangeSupported false and chunkSize 0.
        DownloadItem it = item("/noranges/150000.bin", "plain.bin");
        DownloadManager.addDownload(app, it);
        finished(it);

        assertEquals(DownloadStatus.COMPLETED, it.state);
        assertFalse(it.rangeSupported);
        assertEquals(0L, it.chunkSize);
        byte[] bytes = saved(it);
        assertEquals(150000, bytes.length);
        assertServerBytes(bytes, 0, bytes.length);
    }

    @Test
    public void queueRunsOneDownloadAtATimeOldestFirst() throws Exception {
        DownloadItem first = item("/dl/200000.bin", "first.bin");
        DownloadItem second = item("/dl/1000.bin", "second.bin");
        // While fileLock is held, the first worker cannot progress. Both adds are therefore seen
        // with only one task active and the second item still waiting for the slot.
        synchronized (DownloadManager.fileLock) {
            DownloadManager.addDownload(app, first);
            DownloadManager.addDownload(app, second);
            // items is newest first, so the first download added sits at index 1.
            assertEquals(first.id, DownloadManager.items.get(1).id);
            assertEquals(1, DownloadManager.activeTasks.size());
            assertTrue(DownloadManager.activeTasks.containsKey(first.id));
        }
        finished(first);
        finished(second);
        assertEquals(DownloadStatus.COMPLETED, second.state);
        // A doneAt no earlier than the first's shows the second download ran after the first.
        assertTrue(second.doneAt >= first.doneAt);
    }

    @Test
    public void pauseStopsTheRunningDownloadAndResumeFinishesIt() throws Exception {
        DownloadItem it = item("/dl/300000.bin", "paused.bin");
        // The worker waits for the state file while the pause comes in.
        synchronized (DownloadManager.fileLock) {
            DownloadManager.addDownload(app, it);
            // The pause lands while the worker is blocked, so the item ends PAUSED with an empty
            // error and no final path.
            DownloadManager.pauseDownload(it.id);
        }
        finished(it);
        assertEquals(DownloadStatus.PAUSED, it.state);
        assertEquals("", it.error);
        assertEquals("", it.finalPath);

        DownloadManager.resumeDownload(it.id);
        finished(it);
        assertEquals(DownloadStatus.COMPLETED, it.state);
        assertServerBytes(saved(it), 0, 300000);
    }

    @Test
    public void resumeContinuesFromThePartFile() throws Exception {
        DownloadItem it = item("/dl/300000.bin", "resumed.bin");
        it.state = DownloadStatus.PAUSED;
        it.total = 300000;
        // The stored validators and chunk layout are set as a first, interrupted attempt would
        // have left them.
        it.etag = "\"standin-1\"";
        it.lastModified = "Thu, 01 Jan 2026 00:00:00 GMT";
        it.chunkSize = 100000;
        // Each chunk starts at index × chunkSize. Chunk 0 (0..100000) is at 50000, so 0..50000
        // count as written. Chunk 1 (100000..200000) is at 200000, so it is complete. Chunk 2
        // (200000..300000) is at 200000, so nothing is written. Only 50000..100000 and
        // 200000..300000 should be fetched, leaving the zeros elsewhere.
        it.chunkPositions = new long[]{50000, 200000, 200000};
        try (RandomAccessFile part = new RandomAccessFile(DownloadManager.getPartFile(it.id), "rw")) {
            part.setLength(300000); // zeros where the part says bytes are already there
        }
        // Added straight to items rather than through addDownload, so no worker starts until
        // resumeDownload.
        synchronized (DownloadManager.lock) {
            DownloadManager.items.add(it);
        }
        DownloadManager.resumeDownload(it.id);
        finished(it);

        assertEquals(DownloadStatus.COMPLETED, it.state);
        byte[] bytes = saved(it);
        // The zero ranges prove the resume trusted the part file and did not fetch those bytes
        // again.
        assertArrayEquals(new byte[50000], Arrays.copyOfRange(bytes, 0, 50000));
        assertServerBytes(bytes, 50000, 100000);
        assertArrayEquals(new byte[100000], Arrays.copyOfRange(bytes, 100000, 200000));
        assertServerBytes(bytes, 200000, 300000);
    }

    @Test
    public void removeDeletesTheFileAndTheEntry() throws Exception {
        DownloadItem done = item("/dl/1000.bin", "done.bin");
        DownloadManager.addDownload(app, done);
        finished(done);
        File file = media.file(Uri.parse(done.finalPath));
        assertTrue(file.exists());

        DownloadManager.removeDownload(done.id);
        assertNull(DownloadManager.findItem(done.id));
        assertFalse(file.exists());
        // downloads.json in the files dir is the persisted state; the removed id must no longer
        // appear in it.
        String state = new String(Files.readAllBytes(new File(app.getFilesDir(), "downloads.json").toPath()));
        assertFalse(state.contains(done.id));

        // A running download is stopped by the remove, and its part file goes with it.
        DownloadItem running = item("/dl/300000.bin", "running.bin");
        // Holding fileLock keeps the worker from finishing before the remove reaches it.
        synchronized (DownloadManager.fileLock) {
            DownloadManager.addDownload(app, running);
            DownloadManager.removeDownload(running.id);
        }
        // The worker ends on its own thread; the test waits for its task to leave activeTasks
        // before looking at the part file.
        waitFor(() -> DownloadManager.activeTasks.isEmpty());
        assertFalse(DownloadManager.getPartFile(running.id).exists());
        assertTrue(DownloadManager.items.isEmpty());
    }

    @Test
    public void stateIsReloadedFromDownloadsJsonWithRunningItemsPaused() throws Exception {
        DownloadItem running = item("/dl/1000.bin", "running.bin");
        running.state = DownloadStatus.DOWNLOADING;
        running.total = 1000;
        running.chunkSize = 500;
        // downloaded is rebuilt from the chunk positions: (200 − 0) + (700 − 500) = 400, which the
        // reload must report.
        running.chunkPositions = new long[]{200, 700};
        running.etag = "e1";
        DownloadItem done = item("/dl/10.bin", "done.zip");
        done.state = DownloadStatus.COMPLETED;
        done.finalPath = "content://media/external/downloads/9";
        done.doneAt = 42L;
        done.extractedCount = 2;
        synchronized (DownloadManager.lock) {
            DownloadManager.items.add(running);
            DownloadManager.items.add(done);
        }
        // Writes both items to downloads.json, then clears the list in memory so that only the
        // file can bring them back.
        DownloadManager.saveState();
        synchronized (DownloadManager.lock) {
            DownloadManager.items.clear();
        }
        DownloadManager.initialized = false;
        DownloadManager.init(app);

        assertEquals(2, DownloadManager.items.size());
        DownloadItem r = DownloadManager.items.get(0);
        assertEquals(running.id, r.id);
        // An item saved as DOWNLOADING comes back PAUSED, since no worker exists for it after a
        // fresh init.
        assertEquals(DownloadStatus.PAUSED, r.state);
        assertArrayEquals(new long[]{200, 700}, r.chunkPositions);
        assertEquals(400L, r.downloaded);
        assertEquals("e1", r.etag);
        DownloadItem d = DownloadManager.items.get(1);
        assertEquals(DownloadStatus.COMPLETED, d.state);
        assertEquals(done.finalPath, d.finalPath);
        assertEquals(42L, d.doneAt);
        assertEquals(2, d.extractedCount);
    }

    @Test
    public void serverErrorFailsTheDownloadWithItsReason() throws Exception {
        // /missing.bin answers 404; the failure text names the status, and the notification's
        // title marks the failure.
        DownloadItem it = item("/missing.bin", "missing.bin");
        DownloadManager.addDownload(app, it);
        finished(it);

        assertEquals(DownloadStatus.FAILED, it.state);
        assertEquals("Server replied HTTP 404", it.error);
        assertEquals("Download failed", posted(it).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void serviceShowsProgressAndStopsWhenNothingIsActive() {
        DownloadItem queued = item("/dl/10.bin", "queued.bin");
        synchronized (DownloadManager.lock) {
            DownloadManager.items.add(queued);
        }
        // No worker runs here; the single queued item is what keeps the service in the foreground
        // with a progress notification titled after it.
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        DownloadService service = controller.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("queued.bin", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, n.actions.length);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // The service rechecks on the main looper; after a second with the item still queued, it
        // keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Once nothing is queued or running, the next check stops the service, drops the
        // foreground state and releases the wake lock.
        queued.state = DownloadStatus.PAUSED;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(lock.isHeld());
    }

    @Test
    public void notificationActionsPauseCancelAndStopExtraction() {
        DownloadItem toPause = item("/dl/10.bin", "a.bin");
        DownloadItem toCancel = item("/dl/10.bin", "b.bin");
        DownloadItem extracting = item("/dl/10.bin", "c.zip");
        extracting.state = DownloadStatus.COMPLETED;
        // The extraction task is only registered in tasksById and never run; the cancel action is
        // checked through its cancelled flag.
        ArchiveExtractionTask extraction = new ArchiveExtractionTask(app, extracting);
        synchronized (DownloadManager.lock) {
            DownloadManager.items.add(toPause);
            DownloadManager.items.add(toCancel);
            DownloadManager.items.add(extracting);
            DownloadManager.tasksById.put(extracting.id, extraction);
        }
        DownloadActionReceiver receiver = new DownloadActionReceiver();

        // The receiver acts on the action string and the "id" extra; each call runs synchronously,
        // so the state can be checked right after.
        receiver.onReceive(app, new Intent("com.obsatra.app.DL_PAUSE").putExtra("id", toPause.id));
        assertEquals(DownloadStatus.PAUSED, toPause.state);
        receiver.onReceive(app, new Intent("com.obsatra.app.DL_CANCEL").putExtra("id", toCancel.id));
        assertNull(DownloadManager.findItem(toCancel.id));
        receiver.onReceive(app, new Intent("com.obsatra.app.DL_CANCEL_EXTRACT").putExtra("id", extracting.id));
        assertTrue(extraction.cancelled);
        // Without an id nothing is touched.
        receiver.onReceive(app, new Intent("com.obsatra.app.DL_CANCEL"));
        // Two items remain, the paused one and the extracting one; only the cancelled download was
        // removed.
        assertEquals(2, DownloadManager.items.size());
    }
}

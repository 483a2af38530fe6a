/*
 * Runs DownloadManager's archive extraction against MediaFolder, a Robolectric content provider,
 * and inspects that provider's rows and files. Each test writes a zip built in memory to app
 * storage and lists it as a completed download. It then calls toggleExtract as the extract button
 * does and drains the manager's serial executor before checking the item's extract fields. Tests
 * that need an extraction still running first block that executor with a latch. setUp resets the
 * download list and registers ample free space, which one test lowers.
 */
package com.obsatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import app.download.DownloadItem;
import app.download.DownloadManager;
import app.download.DownloadStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Extraction of a finished archive download, started as the screen's extract button starts it. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * 33 bytes; together with NOTES it gives the expected extractTotal of 33 + 5600 = 5633.
     */
    private static final byte[] VIDEO = "not really a video, but its bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * 14 bytes repeated 400 times, so 5600 bytes.
     */
    private static final byte[] NOTES = "episode notes\n".repeat(400).getBytes(StandardCharsets.UTF_8);

    private Application app;
    private MediaFolder media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers MediaFolder under the media authority that MediaStore uses, so the
        // extraction's inserts land in its rows map.
        media = Robolectric.setupContentProvider(MediaFolder.class, "media");
        // Its files live under the app's cache dir; the broken-archive check looks for
        // Download/ObsaTra/ep1.mkv beneath it.
        media.root = new File(app.getCacheDir(), "storage");
        // Empties the manager's shared item list between tests.
        DownloadEngineTest.resetDownloads(app);
        // Plenty of free blocks, so only the test that lowers them reaches the space check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** A zip holding show/ (a folder), show/ep1.mkv and notes.txt (deflated), and any more names given. */
    private static byte[] zip(String... more) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the central directory, so the bytes form a complete zip only
        // after the try block.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // A folder entry without data; the extraction counts only the two files, so
            // extractedCount is 2.
            out.putNextEntry(new ZipEntry("show/"));
            out.putNextEntry(new ZipEntry("show/ep1.mkv"));
            out.write(VIDEO);
            for (String name : more) {
                out.putNextEntry(new ZipEntry(name));
                // Each extra entry holds its own name as content.
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
            // notes.txt is always the last entry, which the broken-archive check relies on when it
            // finds the last local header.
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write(NOTES);
        }
        return bytes.toByteArray();
    }

    private long named(String name) {
        // Counts provider rows with this display name, duplicates included.
        return media.rows.values().stream().filter(v -> name.equals(v.getAsString("_display_name"))).count();
    }

    /** A finished download of the archive, listed by the manager. */
    private DownloadItem download(byte[] archive) throws Exception {
        // Random names keep the archives of several downloads in one test apart.
        File file = new File(app.getFilesDir(), UUID.randomUUID() + ".zip");
        Files.write(file.toPath(), archive);
        DownloadItem it = new DownloadItem(UUID.randomUUID().toString(), "https://files.example/pack.zip", "pack.zip",
                "application/zip", "test", "", "", System.currentTimeMillis());
        it.state = DownloadStatus.COMPLETED;
        it.total = archive.length;
        it.finalPath = file.getAbsolutePath();
        // The manager's threads read items too, so the list is changed under the same lock.
        synchronized (DownloadManager.lock) {
            DownloadManager.items.add(it);
        }
        return it;
    }

    /** The extraction runs on the manager's serial executor; this waits until it and its callback are done. */
    private static void drain() throws Exception {
        // The executor runs its tasks one at a time and in order, so when this empty task
        // finishes, everything queued before it has finished too.
        DownloadManager.serialExecutor.submit(() -> { }).get();
    }

    /** Holds the serial executor, so that an extraction started now stays active until the latch is released. */
    private static CountDownLatch holdExtractions() {
        CountDownLatch hold = new CountDownLatch(1);
        // Queued first, this task blocks the executor until the test counts the latch down.
        DownloadManager.serialExecutor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    private File saved(String name) {
        for (Uri uri : media.rows.keySet()) {
            if (name.equals(media.rows.get(uri).getAsString("_display_name"))) {
                // Returns null when no row has the name.
                return media.file(uri);
            }
        }
        return null;
    }

    @Test
    public void extractButtonWritesEachFileIntoDownloadFolder() throws Exception {
        DownloadItem it = download(zip());
        // The work is queued on the serial executor; drain waits for it.
        DownloadManager.toggleExtract(app, it.id);
        drain();

        assertEquals("", it.extractError);
        assertFalse(it.extracting);
        assertEquals(2, it.extractedCount);
        // 33 + 5600 = 5633, the uncompressed sizes rather than the archive's length.
        assertEquals(VIDEO.length + NOTES.length, it.extractTotal);
        assertEquals(1f, it.getProgress(), 0f);
        // ep1.mkv was stored under show/, yet its row carries only the file name, and every row
        // has Download/ObsaTra as its path.
        assertArrayEquals(VIDEO, Files.readAllBytes(saved("ep1.mkv").toPath()));
        assertArrayEquals(NOTES, Files.readAllBytes(saved("notes.txt").toPath()));
        for (ContentValues row : media.rows.values()) {
            assertEquals("Download/ObsaTra", row.getAsString("relative_path"));
            assertEquals(0, (int) row.getAsInteger("is_pending"));
        }
        // The first video becomes what the row's play button opens.
        assertEquals("ep1.mkv", media.rows.get(Uri.parse(it.playUrl)).getAsString("_display_name"));
        assertTrue(it.playMime.startsWith("video/"));
        // Without the delete setting, the archive stays.
        assertTrue(new File(it.finalPath).exists());
    }

    @Test
    public void failedExtractionLeavesNothingBehind() throws Exception {
        // Encrypted entries are refused before anything is written.
        byte[] encrypted = zip();
        // The bound i + 8 keeps offset i + 8 of a central directory header inside the array.
        for (int i = 0; i + 8 < encrypted.length; i++) {
            if (encrypted[i] == 'P' && encrypted[i + 1] == 'K' && encrypted[i + 2] == 3 && encrypted[i + 3] == 4) {
                // In a local file header (PK 3 4), the general purpose flag starts at offset 6,
                // and setting its bit 0 marks the entry encrypted.
                encrypted[i + 6] |= 1;
            } else if (encrypted[i] == 'P' && encrypted[i + 1] == 'K' && encrypted[i + 2] == 1 && encrypted[i + 3] == 2) {
                // A central directory header (PK 1 2) holds the same flag at offset 8, so both
                // copies say encrypted.
                encrypted[i + 8] |= 1;
            }
        }
        DownloadItem locked = download(encrypted);
        DownloadManager.toggleExtract(app, locked.id);
        drain();
        assertEquals("Password-protected archives are not supported", locked.extractError);

        // A broken last entry fails after the first files were written: they are deleted again.
        byte[] broken = zip();
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte index of the
        // last local header, which belongs to notes.txt.
        int last = new String(broken, StandardCharsets.ISO_8859_1).lastIndexOf("PK\3\4");
        // Offset 30 plus the name length is taken as the start of notes.txt's data, and that byte
        // is overwritten.
        broken[last + 30 + "notes.txt".length()] = (byte) 0xFF;
        DownloadItem bad = download(broken);
        DownloadManager.toggleExtract(app, bad.id);
        drain();
        assertFalse(bad.extractError.isEmpty());
        // ep1.mkv was already written when notes.txt failed; the count, the rows and the file all
        // go back to none.
        assertEquals(0, bad.extractedCount);
        assertTrue(media.rows.isEmpty());
        assertFalse(new File(media.root, "Download/ObsaTra/ep1.mkv").exists());

        // Too little free space for the files is refused too.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
        DownloadItem full = download(zip());
        DownloadManager.toggleExtract(app, full.id);
        drain();
        assertTrue(full.extractError, full.extractError.startsWith("Not enough storage space"));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void appNoteFileReplacesItsOlderCopyOtherFilesAreKept() throws Exception {
        // Two separate archives, each holding obsatra.txt.
        DownloadManager.toggleExtract(app, download(zip("obsatra.txt")).id);
        drain();
        DownloadManager.toggleExtract(app, download(zip("obsatra.txt")).id);
        drain();

        assertEquals(1, named("obsatra.txt"));
        assertEquals(2, named("ep1.mkv"));
        // 5 rows are two ep1.mkv, two notes.txt and one obsatra.txt, so only obsatra.txt replaced
        // its older row.
        assertEquals(5, media.rows.size());
    }

    @Test
    public void secondTapCancelsExtraction() throws Exception {
        DownloadItem it = download(zip());
        // The executor is blocked, so the extraction queued next cannot start yet.
        CountDownLatch hold = holdExtractions();
        DownloadManager.toggleExtract(app, it.id);
        // extracting is set at once, before the work runs.
        assertTrue(it.extracting);
        // A second tap while extracting cancels, and once released, the queued work writes
        // nothing.
        DownloadManager.toggleExtract(app, it.id);
        hold.countDown();
        drain();

        assertFalse(it.extracting);
        assertEquals("", it.extractError);
        assertEquals(0, it.extractedCount);
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void tickTellsTheScreenWhileOnlyAnExtractionRuns() throws Exception {
        DownloadItem it = download(zip());
        CountDownLatch hold = holdExtractions();
        DownloadManager.toggleExtract(app, it.id);
        // Lets whatever starting the extraction posted to the main looper run before the listener
        // is added.
        shadowOf(Looper.getMainLooper()).idle();
        int[] heard = {0};
        DownloadManager.ChangeListener listener = () -> heard[0]++;
        DownloadManager.addListener(listener);
        try {
            // No download runs, so only the manager's one-second tick can tell the screen.
            for (int i = 0; i < 150 && heard[0] == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(it.extracting);
            assertTrue(heard[0] > 0);
        } finally {
            DownloadManager.removeListener(listener);
            // Released in finally so that the blocked executor does not stall later tests.
            hold.countDown();
            drain();
        }
    }

    @Test
    public void deleteArchiveSettingRemovesTheArchiveAfterSuccess() throws Exception {
        // commit writes synchronously, so the setting is in place before the extraction runs.
        app.getSharedPreferences("settings", 0).edit().putBoolean("delete_archive", true).commit();
        DownloadItem it = download(zip());
        File archive = new File(it.finalPath);
        DownloadManager.toggleExtract(app, it.id);
        drain();

        assertEquals(2, it.extractedCount);
        assertFalse(archive.exists());
        // The path is cleared and archiveDeleted is set, so the item no longer points at the
        // removed file.
        assertEquals("", it.finalPath);
        assertTrue(it.archiveDeleted);
    }
}

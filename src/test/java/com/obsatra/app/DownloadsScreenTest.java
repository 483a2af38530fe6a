/*
 * Robolectric tests that open DownloadsActivity over items placed straight into
 * DownloadManager.items, without any worker, and drive it through its views: row buttons, a
 * broadcast, a popup menu, dialogs and raw touch events. The list in DownloadsListContainer holds
 * group headers and SwipeRowLayout rows. Rows are found by their DlRowTitle text, and titles()
 * shows each header as "#". The main looper is idled after actions so that the redraws which
 * follow the manager's change events have run before the views are read.
 */
package com.obsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.download.DownloadItem;
import app.download.DownloadManager;
import app.download.DownloadStatus;
import app.download.Downloader;
import app.download.ProgressIndicator;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The downloads screen opened on items of the download manager, driven through its views. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {
    private Application app;
    private DownloadsActivity screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DownloadEngineTest.resetDownloads(app);
    }

    /**
     * Each item gets a fixed creation time of 1000 and is added under DownloadManager.lock. State
     * and doneAt stay exactly as given, because no download is started.
     */
    private DownloadItem add(String name, DownloadStatus state, long doneAt) {
        DownloadItem it = new DownloadItem(UUID.randomUUID().toString(), "https://files.example/dl/10.bin", name, "", "test",
                "", "", 1000L);
        it.state = state;
        it.doneAt = doneAt;
        synchronized (DownloadManager.lock) {
            DownloadManager.items.add(it);
        }
        return it;
    }

    /**
     * setup takes the activity through resume; the idle lets the first list build finish.
     */
    private void open() {
        screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> children() {
        ViewGroup list = screen.findViewById(R.id.DownloadsListContainer);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            views.add(list.getChildAt(i));
        }
        return views;
    }

    /**
     * Returns null when no row shows the name; the trash and swipe checks rely on this to prove a
     * row has gone.
     */
    private SwipeRowLayout row(DownloadItem it) {
        for (View v : children()) {
            if (v instanceof SwipeRowLayout && it.name.equals(text(v, R.id.DlRowTitle))) {
                return (SwipeRowLayout) v;
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> titles() {
        List<String> names = new ArrayList<>();
        for (View v : children()) {
            // Headers carry no DlRowTitle, so they are recorded as "#" to keep their position in
            // the order.
            names.add(v instanceof SwipeRowLayout ? text(v, R.id.DlRowTitle) : "#");
        }
        return names;
    }

    @Test
    public void listShowsBothGroupsWithStatusProgressAndLiveChanges() {
        DownloadItem queued = add("queued.bin", DownloadStatus.QUEUED, 0);
        DownloadItem running = add("running.bin", DownloadStatus.DOWNLOADING, 0);
        running.total = 1000;
        running.downloaded = 400;
        running.speed = 100;
        DownloadItem failed = add("failed.bin", DownloadStatus.FAILED, 0);
        failed.error = "Server replied HTTP 404";
        DownloadItem video = add("ep.mp4", DownloadStatus.COMPLETED, 2000);
        video.finalPath = "content://media/external/downloads/7";
        DownloadItem pack = add("pack.zip", DownloadStatus.COMPLETED, 3000);
        pack.extractedCount = 3;
        open();

        // The queued, running and failed items make three in the first group. Index 4 is therefore
        // the finished header, after those three rows.
        assertEquals("Downloading  (3)", ((TextView) children().get(0)).getText().toString());
        assertEquals("Finished  (2)", text(children().get(4), R.id.DoneHeaderTitle));
        assertEquals("Waiting…", text(row(queued), R.id.DlRowStatus));
        assertTrue(((ProgressIndicator) row(queued).findViewById(R.id.DlRowPlaceholderProgressBar)).isIndeterminate());
        // The time left comes from what remains over the speed: (1000 − 400) / 100 = 6 s.
        assertEquals("100 B/s • 6s left", text(row(running), R.id.DlRowStatus));
        // 400 of 1000 bytes is shown as 40%.
        assertEquals("40% • 400 B of 1000 B", text(row(running), R.id.DlRowFraction));
        assertEquals(400, ((ProgressIndicator) row(running).findViewById(R.id.DlRowPlaceholderProgressBar)).getProgress());
        assertEquals("Server replied HTTP 404", text(row(failed), R.id.DlRowStatus));
        // The status of a completed item names the folder it was saved under.
        assertEquals("Completed • Download/ObsaTra", text(row(video), R.id.DlRowStatus));
        assertEquals(View.VISIBLE, row(video).findViewById(R.id.DlRowActionShare).getVisibility());
        // An extractedCount above zero turns "Completed" into "Extracted".
        assertEquals("Extracted • Download/ObsaTra", text(row(pack), R.id.DlRowStatus));
        assertEquals(View.GONE, screen.findViewById(R.id.DownloadsEmptyView).getVisibility());

        // The manager's change events redraw the screen.
        DownloadManager.pauseDownload(queued.id);
        idle();
        assertEquals("Paused", text(row(queued), R.id.DlRowStatus));
        synchronized (DownloadManager.lock) {
            DownloadManager.items.clear();
        }
        // items was edited by hand, so the change event is sent by hand too; the screen then shows
        // its empty view and no children.
        DownloadManager.notifyChanged();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.DownloadsEmptyView).getVisibility());
        assertTrue(children().isEmpty());
    }

    @Test
    public void rowButtonsPauseResumeExtractAndCancel() throws Exception {
        DownloadItem file = add("a.bin", DownloadStatus.QUEUED, 0);
        // Another download holds the one slot, so a resumed item waits in the queue.
        DownloadManager.activeTasks.put("other", new Downloader(app, file));
        DownloadItem pack = add("pack.zip", DownloadStatus.COMPLETED, 1);
        // A task that blocks on the latch holds serialExecutor, so the extraction started from the
        // row stays waiting until hold is released.
        CountDownLatch hold = new CountDownLatch(1);
        DownloadManager.serialExecutor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        open();

        // One button toggles: a queued item becomes PAUSED at once, and a second click puts it
        // back to QUEUED.
        row(file).findViewById(R.id.DlRowActionButton).performClick();
        assertEquals(DownloadStatus.PAUSED, file.state);
        idle();
        assertEquals("Paused", text(row(file), R.id.DlRowStatus));
        row(file).findViewById(R.id.DlRowActionButton).performClick();
        assertEquals(DownloadStatus.QUEUED, file.state);
        // The same toggle reaches the open screen as a broadcast.
        app.sendBroadcast(new Intent(ReceiverRegistry.ACTION_WIDGET_TOGGLE_PAUSE).putExtra("id", file.id));
        idle();
        assertEquals(DownloadStatus.PAUSED, file.state);

        assertEquals("Extract", text(row(pack), R.id.DlRowFolderSwipeText));
        // Starting an extraction sets pack.extracting right away, and the same swipe button turns
        // into its cancel.
        row(pack).findViewById(R.id.DlRowFolderSwipeButton).performClick();
        idle();
        assertTrue(pack.extracting);
        assertEquals("Cancel extraction", text(row(pack), R.id.DlRowFolderSwipeText));
        assertEquals("Waiting…", text(row(pack), R.id.DlRowStatus));
        row(pack).findViewById(R.id.DlRowFolderSwipeButton).performClick();
        assertTrue(DownloadManager.tasksById.get(pack.id).cancelled);
        hold.countDown();
        // Waiting on an empty task queued behind the others makes sure the cancelled extraction
        // has run to its end before extracting is checked.
        DownloadManager.serialExecutor.submit(() -> { }).get();
        assertFalse(pack.extracting);
    }

    @Test
    public void rowOpensFolderVideoAndDetails() {
        DownloadItem video = add("ep.mp4", DownloadStatus.COMPLETED, 1);
        video.playUrl = "content://media/external/downloads/7";
        video.playMime = "video/mp4";
        open();

        row(video).findViewById(R.id.DlRowOpenFolder).performClick();
        Intent folder = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, folder.getAction());
        // The folder intent's last path segment, once decoded, names the primary volume's
        // Download/ObsaTra folder.
        assertEquals("primary:Download/ObsaTra", Uri.decode(folder.getData().getLastPathSegment()));

        // For a completed video this button plays it, using playUrl as the data and playMime as
        // the type.
        row(video).findViewById(R.id.DlRowActionShare).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.parse(video.playUrl), play.getData());
        assertEquals("video/mp4", play.getType());

        // With no player installed the screen stays and says so.
        shadowOf(app).checkActivities(true);
        row(video).findViewById(R.id.DlRowActionShare).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No video player found"));

        row(video).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        // A click on the row itself opens a details dialog whose message begins with the status.
        assertTrue(((TextView) details.findViewById(android.R.id.message)).getText().toString().startsWith("Status: completed"));
    }

    @Test
    public void trashAsksFirstAndSwipeRemovesCompletedRow() throws Exception {
        DownloadItem trashed = add("old.bin", DownloadStatus.COMPLETED, 1);
        // finalPath may be a plain file path; removing through the trash deletes that file as well
        // as the entry.
        File file = new File(app.getFilesDir(), "old.bin");
        assertTrue(file.createNewFile());
        trashed.finalPath = file.getAbsolutePath();
        DownloadItem swiped = add("swiped.bin", DownloadStatus.COMPLETED, 2);
        open();

        row(trashed).findViewById(R.id.DlRowTrashButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(DownloadManager.findItem(trashed.id));
        // Nothing is removed until the confirmation's positive button is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(DownloadManager.findItem(trashed.id));
        assertFalse(file.exists());
        assertNull(row(trashed));

        // A swipe that starts on the row's title (a view that takes no touches) removes the row.
        SwipeRowLayout row = row(swiped);
        View title = row.findViewById(R.id.DlRowTitle);
        float x = title.getLeft() + 10;
        // Touch coordinates are in the row's frame, so the title's top is offset by its parent's
        // top.
        float y = ((View) title.getParent()).getTop() + title.getTop() + 10;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The drag moves to a quarter, then half of the row width, and lifts at half, which is far
        // enough to remove the row.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + row.getWidth() / 4f, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + row.getWidth() / 2f, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + row.getWidth() / 2f, y, 0));
        // The row slides out for 160 ms before it tells the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(DownloadManager.findItem(swiped.id));
        assertNull(row(swiped));
    }

    @Test
    public void doneHeaderSortIsStoredAndReordersRows() {
        add("a.bin", DownloadStatus.COMPLETED, 1).total = 10;
        add("b.bin", DownloadStatus.COMPLETED, 2).total = 30;
        add("c.bin", DownloadStatus.COMPLETED, 3).total = 20;
        open();
        // Default order is newest doneAt first: c (3), b (2), a (1), below the finished header.
        assertEquals(List.of("#", "c.bin", "b.bin", "a.bin"), titles());

        children().get(0).findViewById(R.id.DoneHeaderEllipsisButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 1 is saved as downloads_sort 1 and orders the rows oldest first: a, b, c.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        assertEquals(1, app.getSharedPreferences("settings", 0).getInt("downloads_sort", -1));
        assertEquals(List.of("#", "a.bin", "b.bin", "c.bin"), titles());

        children().get(0).findViewById(R.id.DoneHeaderEllipsisButton).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 2 orders by total, largest first: b (30), c (20), a (10).
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        assertEquals(List.of("#", "b.bin", "c.bin", "a.bin"), titles());
    }

    @Test
    public void backButtonAndSystemBackReturnToMain() {
        open();
        screen.findViewById(R.id.DownloadsBackButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A fresh activity is needed for the system back check because the first one is already
        // finishing.
        open();
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}

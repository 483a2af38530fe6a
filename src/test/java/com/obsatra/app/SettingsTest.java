/*
 * Drives SettingsActivity under Robolectric. setUp marks an update check as just done before
 * building the activity, then tests click rows and check toasts, stored preferences, BookmarkStore
 * contents, started intents and messaging topics. Backup, restore and share finish off the main
 * thread, so those tests poll with await, which idles the main looper between short sleeps. A
 * backup's bytes go either to a stream registered on Robolectric's ContentResolver or, when
 * MediaFolder is registered, into that provider's files.
 */
package com.obsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.download.BookmarkStore;
import app.download.Series;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context app;
    private SharedPreferences settings;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The "settings" preference file in private mode, which the activity also reads and
        // writes.
        settings = app.getSharedPreferences("settings", 0);
        // a check has just run, so opening the screen starts none
        settings.edit().putLong("update_checked_at", System.currentTimeMillis()).commit();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (work also runs on background threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; if the condition still fails after that,
        // the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static ArrayList<Series> series(int... ids) {
        ArrayList<Series> list = new ArrayList<>();
        for (int id : ids) {
            // Only the id, the title and the URL differ from one series to the next.
            list.add(new Series(id, "Series " + id, "https://www.showsite.example/s/" + id, "", 0L, "", "", "S01E02", "S01E01", 0L));
        }
        return list;
    }

    @Test
    public void backupIsWrittenAndRestoredIntoAnEmptyStore() throws Exception {
        BookmarkStore store = new BookmarkStore(app);
        store.save(series(11, 12));
        settings.edit().putInt("connections", 4).commit();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // the first row Robolectric's resolver hands out
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 1), file);

        // The backup is written to that row's stream, which the byte buffer keeps for the restore
        // below.
        activity.findViewById(R.id.settings_backup_now).performClick();
        await(() -> "Backup saved in Documents/ObsaTra-Backup".equals(ShadowToast.getTextOfLatestToast()));
        // The backup is UTF-8 JSON with a favorites array and a settings object.
        JSONObject backup = new JSONObject(file.toString("UTF-8"));
        assertEquals(2, backup.getJSONArray("favorites").length());
        assertEquals(4, backup.getJSONObject("settings").getInt("connections"));
        assertTrue(((TextView) activity.findViewById(R.id.settings_backup_status)).getText().toString().startsWith("Last backup: "));

        // Emptying the store and changing connections makes the restore's effect visible in both.
        store.save(new ArrayList<>());
        settings.edit().putInt("connections", 8).commit();
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abackup.json");
        resolver.registerInputStream(picked, new ByteArrayInputStream(file.toByteArray()));
        activity.findViewById(R.id.settings_restore).performClick();
        // Restore starts ACTION_OPEN_DOCUMENT for a result, and receiveResult hands back the
        // picked uri as if the user had chosen it.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Both series are missing from the emptied store, so both count as new, and the stored 4
        // replaces the 8 set above.
        await(() -> "Restored: 2 new series".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, store.getAll().size());
        assertEquals(4, settings.getInt("connections", 0));
    }

    @Test
    public void restoreOfAnUnreadableFileReportsTheError() throws Exception {
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Anotes.json");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("not json".getBytes()));
        activity.findViewById(R.id.settings_restore).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // String.valueOf keeps the check from failing on a null toast before any toast has
        // appeared.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Restore failed: "));
        // A file that fails to parse adds nothing to the store.
        assertTrue(new BookmarkStore(app).getAll().isEmpty());
    }

    /** The chooser the share row starts, after waiting for it; returns the shared uri. */
    private Uri sharedUri() throws InterruptedException {
        activity.findViewById(R.id.settings_share_backup).performClick();
        // The chooser is started off the main thread, so the test waits for it; peek leaves the
        // intent queued, and the get after it removes it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent sits inside the chooser's EXTRA_INTENT and carries the file's uri in
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    @Test
    public void shareOffersTheBackupThroughTheChooser() throws Exception {
        // Registered under "media", MediaStore's authority, so the activity's MediaStore uris
        // reach this provider; root is set straight after.
        MediaFolder media = Robolectric.setupContentProvider(MediaFolder.class, "media");
        media.root = new File(app.getCacheDir(), "storage");
        activity.findViewById(R.id.settings_backup_now).performClick();
        await(() -> "Backup saved in Documents/ObsaTra-Backup".equals(ShadowToast.getTextOfLatestToast()));
        // The one row the backup inserted.
        Uri written = media.rows.keySet().iterator().next();
        // With a backup present, sharing offers that existing row.
        assertEquals(written, sharedUri());

        // with none left, a notice is shown and a new backup is written and shared
        media.delete(written, null, null);
        // With the file gone, the share row writes a new backup first and then shares it.
        Uri fresh = sharedUri();
        assertEquals(activity.getString(R.string.settings_share_creating_backup), ShadowToast.getTextOfLatestToast());
        // Only the new row is left, so sharing made exactly one backup.
        assertEquals(Set.of(fresh), media.rows.keySet());
    }

    @Test
    public void notificationSwitchesAreExclusiveAndSyncTopics() {
        // One favourite with id 21 gives favourites mode a topic to subscribe to.
        new BookmarkStore(app).save(series(21));
        SwitchCompat all = activity.findViewById(R.id.settings_notify_all_switch);
        SwitchCompat favorites = activity.findViewById(R.id.settings_notify_favorites_switch);

        // Clicking the row turns favourites mode on and turns the all switch off. It subscribes
        // series_<id> for each favourite, does not subscribe new_episodes, and asks for
        // notification permission.
        activity.findViewById(R.id.settings_notify_favorites_row).performClick();
        assertTrue(favorites.isChecked());
        assertFalse(all.isChecked());
        assertEquals("favorites", new BookmarkStore(app).getNotifyMode());
        Set<String> topics = FirebaseMessaging.getSubscribedTopics();
        assertTrue(topics.contains("series_21"));
        assertFalse(topics.contains("new_episodes"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // All mode swaps the switches and subscribes to new_episodes; per-series topics are not
        // checked here.
        all.performClick();
        assertTrue(all.isChecked());
        assertFalse(favorites.isChecked());
        assertEquals("all", new BookmarkStore(app).getNotifyMode());
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("new_episodes"));

        // Clicking the checked all switch again turns notifications off. The "notifications"
        // preference becomes false and both kinds of topics are dropped.
        all.performClick();
        assertFalse(settings.getBoolean("notifications", true));
        topics = FirebaseMessaging.getSubscribedTopics();
        assertFalse(topics.contains("new_episodes") || topics.contains("series_21"));
    }

    @Test
    public void connectionChoiceAndDeleteArchiveAreStored() {
        TextView four = activity.findViewById(R.id.settings_connections_4);
        TextView eight = activity.findViewById(R.id.settings_connections_8);
        // Before any choice, 8 connections is shown in the accent colour.
        assertEquals(activity.getColor(R.color.colorTodayAccent), eight.getCurrentTextColor());

        // Choosing 4 stores it and moves the accent colour, and 8 goes back to the primary text
        // colour.
        four.performClick();
        assertEquals(4, settings.getInt("connections", 0));
        assertEquals(activity.getColor(R.color.colorTodayAccent), four.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.colorTextPrimary), eight.getCurrentTextColor());

        // The delete-archive row toggles its stored choice.
        activity.findViewById(R.id.settings_delete_archive_row).performClick();
        // The stored choice and the switch both show the new state.
        assertTrue(settings.getBoolean("delete_archive", false));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.settings_delete_archive_switch)).isChecked());
    }

    @Test
    public void pinRequestWaitsForTheNewWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        // With pin support on, the shadow places a requested widget right away.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        // Robolectric's launcher places the widget at once; the first poll sees it
        activity.findViewById(R.id.settings_add_my_series).performClick();
        // The new widget is found by its provider's component, and the success toast follows.
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(activity, MySeriesWidgetProvider.class)).length);
        assertEquals(activity.getString(R.string.settings_widget_added), ShadowToast.getTextOfLatestToast());

        // with one on the home screen, another is only added after a confirmation
        activity.findViewById(R.id.settings_add_my_series).performClick();
        // With a widget already present, a confirmation dialog opens and no pin request is pending
        // until it is confirmed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.pinRequestPending);

        // a launcher without pin support gets a toast instead
        shadowOf(manager).setRequestPinAppWidgetSupported(false);
        activity.findViewById(R.id.settings_add_calendar).performClick();
        // A launcher that cannot pin widgets gets a toast and no request.
        assertEquals(activity.getString(R.string.settings_widget_pin_unsupported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuAndBackLeadToTheOtherScreens() {
        activity.findViewById(R.id.settings_menu_button).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the menu list opens the downloads screen.
        menu.getListView().performItemClick(null, 1, 1);
        assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back from settings starts MainActivity and finishes this activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

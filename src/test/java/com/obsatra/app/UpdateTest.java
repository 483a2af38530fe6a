/*
 * Exercises the app's update flow under Robolectric. It covers SettingsActivity's check button
 * fetching and caching version data from StandInServer, the APK download with progress and
 * checksum, handing a file to a PackageInstaller session, and UpdateInstallReceiver's reaction to
 * each install status. Tests that go through the activity use checkNow, which clicks the button
 * and then waits on the activity's installing flag, so the check has ended before any status
 * label, cached setting or toast is read. The shared state is the "settings" preferences file,
 * which setUp stamps before each test.
 */
package com.obsatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.TextView;

import app.download.ApkDownloadTask;
import app.download.DownloadCompleteHandler;
import app.download.UpdateChecker;
import app.download.UpdateInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The Robolectric application, plus its "settings" preferences, where the tests read
     * update_json after a check and set update_checked_at before one.
     */
    private Context app;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        // Runs before every test so the version JSON and APK URLs answer; the proxy test makes
        // them fail on purpose.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("settings", 0);
        // a check has just run, so opening the screen starts none; the button always checks
        settings.edit().putLong("update_checked_at", System.currentTimeMillis()).commit();
    }

    /**
     * Asserting installing right after the click proves the click itself set the flag, so the
     * await that follows waits on real work instead of passing at once.
     */
    private SettingsActivity checkNow() throws InterruptedException {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.settings_check_updates).performClick();
        assertTrue(activity.installing);
        SettingsTest.await(() -> !activity.installing);
        return activity;
    }

    /**
     * Text of the update status label; the status(int) overload further down builds install-result
     * intents instead, chosen by argument type.
     */
    private static String status(SettingsActivity activity) {
        return ((TextView) activity.findViewById(R.id.settings_update_status)).getText().toString();
    }

    @Test
    public void newerVersionIsCachedAndOffered() throws Exception {
        SettingsActivity activity = checkNow();
        // A newer version found by the check is kept as JSON under update_json.
        assertFalse(settings.getString("update_json", "").isEmpty());
        assertEquals("Update available: 1.1", status(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog message names the version with its size in KB and ends with the release notes
        // as bullet lines after a blank line.
        assertTrue(message, message.endsWith("\n\n• Faster downloads\n• Calendar widget fixes"));
        assertTrue(message, message.contains("1.1 (96.0 KB)"));
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // Makes the installed version code 2, so the check finds nothing newer and the up-to-date
        // path runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        // A cached entry placed beforehand, so the test can show an up-to-date result removes
        // update_json.
        settings.edit().putString("update_json", "{\"versionCode\":2,\"apkUrl\":\"https://www.showtracker.example/app/a.apk\"}").commit();
        SettingsActivity activity = checkNow();
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.contains("update_json"));
        assertEquals("Up to date", status(activity));
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // Every connection goes through an HTTP proxy at an unresolvable .invalid host, so the
        // fetch fails without real network access; finally restores the old selector even if
        // checkNow throws, keeping later tests in the same JVM unaffected.
        ProxySelector normal = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("offline.invalid", 8080)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            checkNow();
        } finally {
            ProxySelector.setDefault(normal);
        }
        // The failure reaches the user as a toast, and nothing is cached.
        assertEquals("Could not check for updates: No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.contains("update_json"));
    }

    @Test
    public void apkDownloadReportsProgressAndAVerifiedFile() throws Exception {
        // Drives the checker and download task directly, with no activity; the callbacks are
        // Kotlin function types, hence the Unit.INSTANCE returns.
        UpdateInfo info = UpdateChecker.parseUpdateInfo(UpdateChecker.fetchVersionJson());
        List<Integer> progress = new ArrayList<>();
        File[] result = new File[1];
        new ApkDownloadTask(app, info, percent -> {
            progress.add((Integer) percent);
            return Unit.INSTANCE;
        }, (file, error) -> {
            result[0] = file;
            return Unit.INSTANCE;
        }).run();
        // run() works on the test thread, then the main looper is drained so anything posted there
        // has run before result and progress are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(result[0]);
        // The file is named by version code under cacheDir/updates.
        assertEquals(new File(app.getCacheDir(), "updates/update-2.apk"), result[0]);
        assertEquals(info.sizeBytes, result[0].length());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // A first report below 100 shows progress arrived before completion, not only at the end.
        assertTrue(progress.get(0) < 100);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(result[0].toPath()));
        // %064x on a positive BigInteger gives the digest as 64 lowercase hex digits, zero-padded
        // on the left, the form the sha256 field holds.
        assertEquals(info.sha256, String.format("%064x", new java.math.BigInteger(1, digest)));
    }

    @Test
    public void checksumMismatchFailsTheInstall() throws Exception {
        // Allows install requests, so startUpdateInstall goes on to the download instead of
        // stopping at the permission.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The expected checksum "00" is two characters, so no 64-digit SHA-256 of the downloaded
        // file can equal it.
        UpdateInfo info = new UpdateInfo(2, "1.1", "https://www.showtracker.example/app/obsatra-1.1.apk", "00", 0, "");
        activity.startUpdateInstall(info);
        assertTrue(activity.installing);
        SettingsTest.await(() -> !activity.installing);
        assertEquals("Download failed: The downloaded file is damaged (checksum mismatch). Please try again.", ShadowToast.getTextOfLatestToast());
        // The updates directory exists but is empty afterwards: the rejected file is not kept.
        assertArrayEquals(new String[0], new File(app.getCacheDir(), "updates").list());
    }

    @Test
    public void downloadedApkIsCommittedToAnInstallSession() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        File apk = new File(app.getCacheDir(), "update-2.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // Plays the download task's completion directly, with a file and no error.
        new DownloadCompleteHandler(activity).invoke(apk, null);
        assertEquals(app.getString(R.string.update_opening_installer), status(activity));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        // Exactly one install session is created for the file.
        assertEquals(1, sessions.size());
        // the committed session reports to UpdateInstallReceiver
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        // Drains the main looper so the session's result broadcast is sent before the scan.
        shadowOf(Looper.getMainLooper()).idle();
        boolean reported = false;
        // Scans every broadcast the application sent for the install-result action.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            reported |= "com.obsatra.app.UPDATE_INSTALL_RESULT".equals(sent.getAction());
        }
        assertTrue(reported);
    }

    @Test
    public void installReceiverHandlesEachStatus() {
        // Calls onReceive directly with built intents and checks what each status produces.
        UpdateInstallReceiver receiver = new UpdateInstallReceiver();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receiver.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The forwarded confirm intent carries FLAG_ACTIVITY_NEW_TASK, which Android requires when
        // starting an activity from a non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        receiver.onReceive(app, status(PackageInstaller.STATUS_SUCCESS));
        // Success shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("Update cancelled", ShadowToast.getTextOfLatestToast());
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_CONFLICT));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("different key"));
        // A generic failure appends the installer's status message to the toast.
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertEquals("Update failed: no space", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the receiver's result intent with the given PackageInstaller status code.
     */
    private static Intent status(int status) {
        return new Intent("com.obsatra.app.UPDATE_INSTALL_RESULT").putExtra(PackageInstaller.EXTRA_STATUS, status);
    }
}

/*
 * Runs the settings screen and binds its controls to the "settings" SharedPreferences and a
 * BookmarkStore. It manages two notification switches kept consistent with each other, a choice of
 * 2, 4 or 8 connections, a delete-archive toggle, home screen widget pinning, backup status, and
 * app update checks and installs. Result launchers are registered in the constructor, and a
 * main-looper Handler drives widget polling. Updates flow from a cached or scheduled check through
 * showUpdateDialog to startUpdateInstall, which can detour to the system install permission and
 * resume in onResume through pendingUpdateInfo.
 */
package com.obsatra.app;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Ref;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import app.download.ActionDispatcher;
import app.download.ApkDownloadTask;
import app.download.BookmarkStore;
import app.download.ConnectionsClickListener;
import app.download.DeferredAction;
import app.download.DeleteArchiveListener;
import app.download.DownloadCompleteHandler;
import app.download.SettingsClickListener;
import app.download.SettingsDelayedRunnable;
import app.download.SettingsDialogListener;
import app.download.SettingsResultCallback;
import app.download.SettingsResultHandler;
import app.download.SwitchCheckedListener;
import app.download.SwitchToggleListener;
import app.download.UpdateChecker;
import app.download.UpdateInfo;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;

import kotlin.ranges.RangesKt;

import ui.ScreenUtils;

import app.utils.Formatters;

public final class SettingsActivity extends AppCompatActivity {
    public static final int STABILITY;
    public static final int UNUSED_ZERO = 0;
    /**
     * Requests POST_NOTIFICATIONS; its result is ignored.
     */
    public final ActivityResultLauncher notificationPermissionLauncher;
    /**
     * Main-thread handler that schedules the 500 ms widget checks.
     */
    public final Handler handler;
    public final ActivityResultLauncher storagePermissionLauncher;
    public final ActivityResultLauncher restorePickerLauncher;
    public boolean sharePending;
    /**
     * True while a pin request is being watched; confirmAddWidget ignores taps meanwhile, and
     * checkPinnedWidget clears it when it finishes.
     */
    public boolean pinRequestPending;
    /**
     * Update held for onResume, which installs it once package installs are allowed and then
     * clears it.
     */
    public UpdateInfo pendingUpdateInfo;
    public boolean installing;

    static {
        STABILITY = 0;
    }

    /**
     * registerForActivityResult must be called before the activity is started, and the constructor
     * satisfies that; callback index 0 receives the storage permission result and index 1 the
     * restore picker result.
     */
    public SettingsActivity() {
        ActivityResultLauncher notificationLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });
        this.notificationPermissionLauncher = notificationLauncher;
        ActivityResultLauncher storageLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new SettingsResultCallback(this, 0));
        this.storagePermissionLauncher = storageLauncher;
        ActivityResultLauncher restoreLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SettingsResultCallback(this, 1));
        this.restorePickerLauncher = restoreLauncher;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Content draws edge to edge, and the header gets the system insets through
        // ScreenUtils.applyInsets below.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // From API 28, content may extend into a display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        setContentView(R.layout.activity_settings);
        View header = findViewById(R.id.settings_header);
        ScreenUtils.applyInsets(this, header);
        View homeAnimation = findViewById(R.id.settings_logo);
        ScreenUtils.bindAnimation((LottieAnimationView) homeAnimation, new DeferredAction(1, this));
        ((ImageButton) findViewById(R.id.settings_back_button)).setOnClickListener(new SettingsClickListener(this, 7));
        // Back presses go to ActionDispatcher index 2.
        ActionDispatcher callback = new ActionDispatcher(this, 2);
        getOnBackPressedDispatcher().addCallback(this, callback);
        SwitchCompat switchNewAll = (SwitchCompat) findViewById(R.id.settings_notify_all_switch);
        SwitchCompat switchFavorites = (SwitchCompat) findViewById(R.id.settings_notify_favorites_switch);
        BookmarkStore bookmarks = new BookmarkStore(this);
        // One mutable flag shared by both switch listeners.
        Ref.BooleanRef syncing = new Ref.BooleanRef();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("settings", 0);
        // Notifications default to on; when they are off, both switches start unchecked whatever
        // mode is stored.
        boolean enabled = prefs.getBoolean("notifications", true);
        boolean newAll = enabled && bookmarks.getNotifyMode().equals("all");
        boolean favorites = enabled && bookmarks.getNotifyMode().equals("favorites");
        // The flag tells the switch listeners that the change is programmatic
        syncing.element = true;
        switchNewAll.setChecked(newAll);
        switchFavorites.setChecked(favorites);
        syncing.element = false;
        switchNewAll.setOnCheckedChangeListener(new SwitchCheckedListener(syncing, this, bookmarks, switchNewAll, switchFavorites, 0));
        switchFavorites.setOnCheckedChangeListener(new SwitchCheckedListener(syncing, this, bookmarks, switchNewAll, switchFavorites, 1));
        findViewById(R.id.settings_notify_all_row).setOnClickListener(new SwitchToggleListener(switchNewAll, 0));
        findViewById(R.id.settings_notify_favorites_row).setOnClickListener(new SwitchToggleListener(switchFavorites, 1));
        // Each pair maps a connection count to its option view; every listener gets the whole list
        // so one click can restyle all options.
        List options = CollectionsKt.listOf(new Pair[]{new Pair(2, R.id.settings_connections_2), new Pair(4, R.id.settings_connections_4), new Pair(8, R.id.settings_connections_8)});
        for (Pair row : (List<Pair>) options) {
            final int connections = ((Number) row.getFirst()).intValue();
            View option = findViewById(((Number) row.getSecond()).intValue());
            final TextView textView = (TextView) option;
            textView.setOnClickListener(new ConnectionsClickListener(this, connections, options));
        }
        // Highlights the stored choice as soon as the options are bound.
        updateConnectionOptions(this, options);
        SwitchCompat switchDeleteArchive = (SwitchCompat) findViewById(R.id.settings_delete_archive_switch);
        // Deleting the archive defaults to off.
        boolean deleteArchive = getApplicationContext().getSharedPreferences("settings", 0).getBoolean("delete_archive", false);
        switchDeleteArchive.setChecked(deleteArchive);
        switchDeleteArchive.setOnCheckedChangeListener(new DeleteArchiveListener(this));
        findViewById(R.id.settings_delete_archive_row).setOnClickListener(new SwitchToggleListener(switchDeleteArchive, 2));
        findViewById(R.id.settings_menu_button).setOnClickListener(new SettingsClickListener(this, 6));
        findViewById(R.id.settings_add_my_series).setOnClickListener(new SettingsClickListener(this, 4));
        findViewById(R.id.settings_add_calendar).setOnClickListener(new SettingsClickListener(this, 5));
        showLastBackup();
        findViewById(R.id.settings_backup_now).setOnClickListener(new SettingsClickListener(this, 0));
        findViewById(R.id.settings_restore).setOnClickListener(new SettingsClickListener(this, 1));
        findViewById(R.id.settings_share_backup).setOnClickListener(new SettingsClickListener(this, 2));
        ((TextView) findViewById(R.id.settings_version)).setText(UpdateChecker.getVersionName(this));
        showUpdateStatus();
        findViewById(R.id.settings_check_updates).setOnClickListener(new SettingsClickListener(this, 3));
        // 3600000 ms is one hour, passed as the check interval; results go to handler index 1.
        long checkInterval = 3600000;
        SettingsResultHandler onCheckResult = new SettingsResultHandler(this, 1);
        UpdateChecker.scheduleCheck(this, checkInterval, onCheckResult);
        // An intent with start_update set opens the update dialog at once from the cached update,
        // if there is one.
        boolean startUpdate = getIntent().getBooleanExtra("start_update", false);
        if (startUpdate) {
            UpdateInfo info = UpdateChecker.readCachedUpdate(this);
            if (info != null) {
                showUpdateDialog(info);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        UpdateInfo info = this.pendingUpdateInfo;
        // Below API 26 no separate permission is needed; otherwise the install waits until
        // installs from this app are allowed.
        boolean canInstall = Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls();
        if (info == null || !canInstall) {
            return;
        }
        // Cleared before installing so a later resume cannot start the same install again.
        this.pendingUpdateInfo = null;
        startUpdateInstall(info);
    }

    public final void returnToMain() {
        // When this is the only activity in its task, MainActivity is started first so finishing
        // does not leave the task empty.
        if (isTaskRoot()) {
            Intent main = new Intent(this, (Class<?>) MainActivity.class);
            startActivity(main);
        }
        finish();
    }

    /**
     * Polls the widget count. More widgets than initialCount means the pin succeeded, and an
     * attempt of 20 or more gives up; otherwise SettingsDelayedRunnable checks again in 500 ms
     * with the same widget, baseline and attempt. Both finishing paths clear pinRequestPending and
     * show a toast.
     */
    public final void checkPinnedWidget(int initialCount, int attempt, Class widget) {
        int currentCount = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, (Class<?>) widget)).length;
        if (currentCount > initialCount) {
            this.pinRequestPending = false;
            String message = getString(R.string.settings_widget_added);
            showToast(message);
            return;
        }
        if (attempt >= 20) {
            this.pinRequestPending = false;
            String message = getString(R.string.settings_widget_not_added);
            showToast(message);
            return;
        }
        this.handler.postDelayed(new SettingsDelayedRunnable(this, widget, initialCount, attempt), 500L);
    }

    public static final void updateConnectionOptions(SettingsActivity activity, List options) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("settings", 0);
        // The stored count defaults to 8 and is clamped to 1..8, so 16 becomes 8; a value such as
        // 3 matches no option, and then none is highlighted.
        int selected = RangesKt.coerceIn(prefs.getInt("connections", 8), 1, 8);
        Iterator it = options.iterator();
        while (it.hasNext()) {
            Pair row = (Pair) it.next();
            int connections = ((Number) row.getFirst()).intValue();
            View option = activity.findViewById(((Number) row.getSecond()).intValue());
            TextView textView = (TextView) option;
            boolean isSelected = selected == connections;
            textView.setBackgroundResource(isSelected ? R.drawable.settings_option_selected : R.drawable.settings_option);
            int textColorRes = isSelected ? R.color.colorTodayAccent : R.color.colorTextPrimary;
            textView.setTextColor(ContextCompat.getColor(activity, textColorRes));
        }
    }

    /**
     * Sets both switches under the same syncing guard as onCreate, then saves. newAll takes
     * precedence and selects "all", favoritesOnly alone selects "favorites", and neither turns
     * notifications off while leaving the stored mode as it was.
     */
    public static final void applyNotificationSwitches(SettingsActivity activity, BookmarkStore bookmarks, Ref.BooleanRef syncing, SwitchCompat switchNewAll, SwitchCompat switchFavorites, boolean newAll, boolean favoritesOnly) {
        syncing.element = true;
        switchNewAll.setChecked(newAll);
        switchFavorites.setChecked(favoritesOnly);
        syncing.element = false;
        if (newAll) {
            activity.getApplicationContext().getSharedPreferences("settings", 0).edit().putBoolean("notifications", true).apply();
            bookmarks.setNotifyMode("all");
        } else if (!favoritesOnly) {
            activity.getApplicationContext().getSharedPreferences("settings", 0).edit().putBoolean("notifications", false).apply();
        } else {
            activity.getApplicationContext().getSharedPreferences("settings", 0).edit().putBoolean("notifications", true).apply();
            bookmarks.setNotifyMode("favorites");
        }
        // Topics are synced in all three cases, including when notifications are turned off.
        bookmarks.syncTopics();
        // From API 33, enabling either mode asks for POST_NOTIFICATIONS if it is not held; 0 is
        // PackageManager.PERMISSION_GRANTED.
        if ((newAll || favoritesOnly) && Build.VERSION.SDK_INT >= 33) {
            boolean isGranted = ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == 0;
            if (!isGranted) {
                activity.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            }
        }
    }

    public final void showLastBackup() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("settings", 0);
        String backup = prefs.getString("last_backup", "");
        // Null is treated as empty, and a blank value shows the no-backup text instead of the
        // stored one.
        if (backup == null) {
            backup = "";
        }
        TextView lastBackupText = (TextView) findViewById(R.id.settings_backup_status);
        String text = StringsKt.isBlank(backup) ? getString(R.string.settings_no_backup) : getString(R.string.settings_last_backup, backup);
        lastBackupText.setText(text);
    }

    /**
     * A cached update shows as available in the accent color; otherwise a positive
     * update_checked_at means a check has run, and 0 means none has.
     */
    public final void showUpdateStatus() {
        UpdateInfo cached = UpdateChecker.readCachedUpdate(this);
        if (cached == null) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("settings", 0);
            boolean checked = prefs.getLong("update_checked_at", 0L) > 0;
            String status = getString(checked ? R.string.settings_up_to_date : R.string.settings_update_not_checked);
            setStatusText(status, false);
            return;
        }
        String status = getString(R.string.settings_update_available, cached.versionName);
        setStatusText(status, true);
    }

    public final void setStatusText(String text, boolean available) {
        TextView textView = (TextView) findViewById(R.id.settings_update_status);
        textView.setText(text);
        int textColorRes = available ? R.color.colorAccent : R.color.colorTextSecondary;
        textView.setTextColor(ContextCompat.getColor(this, textColorRes));
    }

    /**
     * Ignores taps while a pin is being watched. If a widget of this class already exists, a
     * dialog asks first, with its positive button handled by listener index 2; otherwise pinning
     * starts at once.
     */
    public final void confirmAddWidget(Class widget, int messageRes) {
        if (this.pinRequestPending) {
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        ComponentName componentName = new ComponentName(this, (Class<?>) widget);
        int[] ids = manager.getAppWidgetIds(componentName);
        boolean alreadyAdded = ids.length > 0;
        if (alreadyAdded) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_widget_already_added);
            builder.setMessage(messageRes);
            SettingsDialogListener listener = new SettingsDialogListener(this, widget, 2);
            builder.setPositiveButton(R.string.settings_widget_add_again, listener);
            builder.setNegativeButton("Cancel", null);
            builder.show();
            return;
        }
        requestPinWidget(widget);
    }

    public final void requestPinWidget(Class widget) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        ComponentName provider = new ComponentName(this, (Class<?>) widget);
        int[] ids = manager.getAppWidgetIds(provider);
        // Baseline count that checkPinnedWidget compares against to detect the new widget.
        int initialCount = ids.length;
        boolean success = false;
        // Pinning needs API 26 and launcher support; an exception, a false result or an older API
        // all end in the unsupported toast.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
                boolean supported = appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported();
                if (supported) {
                    if (appWidgetManager.requestPinAppWidget(provider, null, null)) {
                        success = true;
                    }
                }
            } catch (Exception e) {
                // Pinning is unavailable; the failure toast is shown below
            }
        }
        if (success) {
            // Polling starts at attempt 0 against the count taken before the request.
            this.pinRequestPending = true;
            checkPinnedWidget(initialCount, 0, widget);
            return;
        }
        String message = getString(R.string.settings_widget_pin_unsupported);
        showToast(message);
    }

    public final void showUpdateDialog(UpdateInfo info) {
        long sizeBytes = info.sizeBytes;
        // The size suffix appears only for a positive byte count, so 0 bytes leaves it out;
        // non-blank notes follow after a blank line.
        String size = sizeBytes > 0 ? " (" + Formatters.formatSize(sizeBytes) + ")" : "";
        String notes = !StringsKt.isBlank(info.notes) ? "\n\n".concat(info.notes) : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_update_title);
        String string2 = getString(R.string.settings_update_message, info.versionName, size);
        String message = string2 + notes;
        builder.setMessage(message);
        // The install button goes to listener index 0 with this update.
        SettingsDialogListener listener = new SettingsDialogListener(this, info, 0);
        builder.setPositiveButton(R.string.settings_update_install, listener);
        builder.setNegativeButton(R.string.settings_update_later, null);
        builder.show();
    }

    public final void startUpdateInstall(UpdateInfo info) {
        // From API 26 without install permission, a dialog explains the need and offers the
        // setting through listener index 1, and nothing is downloaded yet.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_install_permission_title);
            builder.setMessage(R.string.settings_install_permission_message);
            SettingsDialogListener listener = new SettingsDialogListener(this, info, 1);
            builder.setPositiveButton(R.string.settings_install_permission_open, listener);
            builder.setNegativeButton("Cancel", null);
            builder.show();
            return;
        }
        // installing is set before the download starts, and the status shows the downloading text
        // with 0 as its argument.
        this.installing = true;
        String status = getString(R.string.settings_update_downloading, 0);
        setStatusText(status, true);
        SettingsResultHandler onProgress = new SettingsResultHandler(this, 2);
        DownloadCompleteHandler onDone = new DownloadCompleteHandler(this);
        Context context = getApplicationContext();
        // The task gets the application context rather than the activity, reports through
        // onProgress and onDone, and runs on UpdateChecker.executor.
        ApkDownloadTask task = new ApkDownloadTask(context, info, onProgress, onDone);
        UpdateChecker.executor.execute(task);
    }

    public final void showToast(String message) {
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this, message, 1).show();
    }
}

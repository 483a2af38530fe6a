/*
 * Click handler for the settings screen; which chooses among backup, restore, backup and share,
 * update check, two widget prompts, navigation, and return to main. The backup paths run
 * SettingsBackupTask on a new thread from API 29 on, or below it when WRITE_EXTERNAL_STORAGE is
 * granted. Otherwise they launch the activity's permission request. Restore opens a document
 * picker. The update check either shows a cached result or runs a TaskDispatcher on
 * UpdateChecker.executor, with a SettingsResultHandler receiving the outcome. The activity's
 * installing and sharePending flags carry state between these clicks and the activity itself.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.tasks.TaskDispatcher;

import com.obsatra.app.CalendarWidgetProvider;
import com.obsatra.app.MySeriesWidgetProvider;
import com.obsatra.app.R;
import com.obsatra.app.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;
import nav.Navigation;

public final class SettingsClickListener implements View.OnClickListener {
    public final int which;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsActivity settingsActivity = this.activity;
        switch (this.which) {
            case 0:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                // 0 is PERMISSION_GRANTED. From API 29 on, the legacy write permission is not
                // checked at all.
                if (Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(settingsActivity, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                    // Runs SettingsBackupTask in mode 0. Case 2 runs the same task in mode 1.
                    new Thread(new SettingsBackupTask(settingsActivity, 0)).start();
                } else {
                    settingsActivity.storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                }
                return;
            case 1:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                // A document id on the primary external volume, which the picker receives as its
                // starting location.
                String rootDocId = "primary:Documents/ObsaTra-Backup";

                Uri rootUri = DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents", rootDocId);

                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                intent.putExtra("android.provider.extra.INITIAL_URI", rootUri);
                // Launching can throw when no app handles OPEN_DOCUMENT; that case is reported
                // with a toast instead of crashing.
                try {
                    settingsActivity.restorePickerLauncher.launch(intent);
                    return;
                } catch (Exception unused) {
                    settingsActivity.showToast("No file manager found on this phone");
                    return;
                }
            case 2:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                if (Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(settingsActivity, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                    new Thread(new SettingsBackupTask(settingsActivity, 1)).start();
                } else {
                    // Only this path sets sharePending before requesting the permission. Case 0
                    // requests the same permission without it.
                    settingsActivity.sharePending = true;
                    settingsActivity.storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                }
                return;
            case 3:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                // While a check is in progress, further taps are ignored.
                if (settingsActivity.installing) {
                    return;
                }

                // A cached update is shown at once, without a new check and without setting
                // installing.
                UpdateInfo updateInfo = UpdateChecker.readCachedUpdate(settingsActivity);
                if (updateInfo != null) {
                    settingsActivity.showUpdateDialog(updateInfo);
                    return;
                }
                // Set before the task is queued, so a second tap during the check returns at the
                // guard above.
                settingsActivity.installing = true;
                String status = settingsActivity.getString(R.string.checking_updates);
                // The status line shows the checking text, passed with false as the second
                // argument.
                settingsActivity.setStatusText(status, false);
                SettingsResultHandler resultHandler = new SettingsResultHandler(settingsActivity, 0);

                Context context = settingsActivity.getApplicationContext();
                // TaskDispatcher is built in mode 8 with the application context and reports to
                // resultHandler from UpdateChecker.executor.
                TaskDispatcher task = new TaskDispatcher(context, 8, resultHandler);
                UpdateChecker.executor.execute(task);

                return;

            case 4:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                // The two widget cases differ only in the provider class and the confirmation text
                // passed to confirmAddWidget.
                settingsActivity.confirmAddWidget(MySeriesWidgetProvider.class, R.string.widget_add_confirm);
                return;
            case 5:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                settingsActivity.confirmAddWidget(CalendarWidgetProvider.class, R.string.widget_add_confirm_calendar);
                return;
            case 6:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                Navigation.open(settingsActivity);
                return;
            default:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                settingsActivity.returnToMain();
                return;
        }
    }
}

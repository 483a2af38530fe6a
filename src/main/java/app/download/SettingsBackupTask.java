/*
 * Carries five settings-screen jobs, chosen by kind. Kind 0 writes a backup and kind 1 shares one
 * as JSON; both run on their own threads and report back only through runOnUiThread. Kinds 2 and 3
 * show toasts. Any other kind ends an update install and refreshes its status.
 */
package app.download;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.obsatra.app.SettingsActivity;
import com.obsatra.app.R;

import app.tasks.TaskDispatcher;
import kotlin.jvm.internal.Intrinsics;
import backup.BackupFiles;

import java.io.IOException;

public final class SettingsBackupTask implements Runnable {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsBackupTask(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }


    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        SettingsActivity activity = this.activity;
        switch (kind) {
            case 0:
                SettingsActivity settingsActivity = activity;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                try {
                    BackupFiles.writeBackup(settingsActivity);
                    // Success posts kind 3, which shows the saved toast and the latest backup;
                    // failure posts the reporter's backup-failed message.
                    settingsActivity.runOnUiThread(new SettingsBackupTask(settingsActivity, 3));
                    return;
                } catch (Exception e) {
                    settingsActivity.runOnUiThread(new SettingsErrorReporter(settingsActivity, e, 2));
                    return;
                }
            case 1:
                SettingsActivity shareScreen = activity;
                int i3 = SettingsActivity.UNUSED_ZERO;
                Intrinsics.checkNotNullParameter(shareScreen, "this$0");
                try {
                    Uri backupUri = BackupFiles.findBackup(shareScreen);
                    // With no backup yet, the user is told one is being made, it is written, and
                    // the lookup repeats. If it is still null, the IOException below reaches the
                    // share-failed reporter.
                    if (backupUri == null) {
                        shareScreen.runOnUiThread(new SettingsBackupTask(shareScreen, 2));
                        BackupFiles.writeBackup(shareScreen);
                        backupUri = BackupFiles.findBackup(shareScreen);
                    }
                    if (backupUri != null) {
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("application/json");
                        intent.putExtra("android.intent.extra.STREAM", backupUri);
                        intent.putExtra("android.intent.extra.TEXT", shareScreen.getString(R.string.settings_share_text));
                        // The URI is also set as ClipData so that the read grant from flag 1
                        // (FLAG_GRANT_READ_URI_PERMISSION) reaches the app that receives the
                        // share.
                        intent.setClipData(ClipData.newRawUri("", backupUri));
                        intent.addFlags(1);
                        shareScreen.runOnUiThread(new TaskDispatcher(shareScreen, 7, intent));
                        return;
                    }
                    throw new IOException("backup file not found");
                } catch (Exception e) {
                    shareScreen.runOnUiThread(new SettingsErrorReporter(shareScreen, e, 1));
                    return;
                }
            case 2:
                SettingsActivity noticeScreen = activity;
                int i4 = SettingsActivity.UNUSED_ZERO;
                Intrinsics.checkNotNullParameter(noticeScreen, "this$0");
                String notice = noticeScreen.getString(R.string.settings_share_creating_backup);
                Intrinsics.checkNotNullExpressionValue(notice, "getString(...)");
                noticeScreen.showToast(notice);
                return;
            case 3:
                SettingsActivity savedScreen = activity;
                int i5 = SettingsActivity.UNUSED_ZERO;
                Intrinsics.checkNotNullParameter(savedScreen, "this$0");
                savedScreen.showToast("Backup saved in Documents/ObsaTra-Backup");
                savedScreen.showLastBackup();
                return;
            default:
                SettingsActivity updateScreen = activity;
                Intrinsics.checkNotNullParameter(updateScreen, "this$0");
                // installing is cleared even when the activity is gone, but the status view is
                // touched only while the activity exists.
                updateScreen.installing = false;
                if (!updateScreen.isDestroyed()) {
                    updateScreen.showUpdateStatus();
                    return;
                }
                return;
        }
    }
}

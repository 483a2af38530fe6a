package app.download;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.obsatra.app.SettingsActivity;

import app.tasks.TaskDispatcher;
import kotlin.jvm.internal.Intrinsics;
import backup.BackupFiles;

import java.io.IOException;

/**
 * Backup work keyed by `kind`. 0 writes a backup, 1 shares one, 2 and 3 show toasts, and any other
 * value ends an install. Kinds 0 and 1 do file I/O and are started on their own threads, so they
 * post all UI work back with runOnUiThread.
 */
public final class SettingsBackupTask implements Runnable {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsBackupTask(SettingsActivity settingsActivity, int i) {
        this.kind = i;
        this.activity = settingsActivity;
    }


    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        SettingsActivity obj = this.activity;
        switch (i) {
            case 0:
                SettingsActivity settingsActivity = obj;
                int i2 = SettingsActivity.UNUSED_ZERO;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                try {
                    BackupFiles.writeBackup(settingsActivity);
                    // On success, kind 3 runs on the UI thread. On failure, SettingsErrorReporter
                    // kind 2 shows "Backup failed: …".
                    settingsActivity.runOnUiThread(new SettingsBackupTask(settingsActivity, 3));
                    return;
                } catch (Exception e) {
                    settingsActivity.runOnUiThread(new SettingsErrorReporter(settingsActivity, e, 2));
                    return;
                }
            case 1:
                SettingsActivity settingsActivity2 = obj;
                int i3 = SettingsActivity.UNUSED_ZERO;
                Intrinsics.checkNotNullParameter(settingsActivity2, "this$0");
                try {
                    Uri findBackup = BackupFiles.findBackup(settingsActivity2);
                    // With no backup yet, show a notice (kind 2), write one, then look it up
                    // again. If it is still missing, the IOException below is reported through
                    // SettingsErrorReporter kind 1.
                    if (findBackup == null) {
                        settingsActivity2.runOnUiThread(new SettingsBackupTask(settingsActivity2, 2));
                        BackupFiles.writeBackup(settingsActivity2);
                        findBackup = BackupFiles.findBackup(settingsActivity2);
                    }
                    if (findBackup != null) {
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("application/json");
                        intent.putExtra("android.intent.extra.STREAM", findBackup);
                        intent.putExtra("android.intent.extra.TEXT", settingsActivity2.getString(2131689622));
                        // The URI is put in ClipData as well as EXTRA_STREAM so the read grant
                        // from flag 1 also covers it.
                        intent.setClipData(ClipData.newRawUri("", findBackup));
                        intent.addFlags(1);
                        // Starting the intent is posted to the UI thread through TaskDispatcher.
                        settingsActivity2.runOnUiThread(new TaskDispatcher(settingsActivity2, 7, intent));
                        return;
                    }
                    throw new IOException("backup file not found");
                } catch (Exception e2) {
                    settingsActivity2.runOnUiThread(new SettingsErrorReporter(settingsActivity2, e2, 1));
                    return;
                }
            case 2:
                SettingsActivity settingsActivity3 = obj;
                int i4 = SettingsActivity.UNUSED_ZERO;
                Intrinsics.checkNotNullParameter(settingsActivity3, "this$0");
                String string = settingsActivity3.getString(2131689620);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                settingsActivity3.showToast(string);
                return;
            case 3:
                SettingsActivity settingsActivity4 = obj;
                int i5 = SettingsActivity.UNUSED_ZERO;
                Intrinsics.checkNotNullParameter(settingsActivity4, "this$0");
                settingsActivity4.showToast("Backup saved in Documents/ObsaTra-Backup");
                settingsActivity4.showLastBackup();
                return;
            default:
                SettingsActivity settingsActivity5 = obj;
                Intrinsics.checkNotNullParameter(settingsActivity5, "this$0");
                // installing is cleared even if the activity is already destroyed. Only the status
                // refresh is skipped then.
                settingsActivity5.installing = false;
                if (!settingsActivity5.isDestroyed()) {
                    settingsActivity5.showUpdateStatus();
                    return;
                }
                return;
        }
    }
}

/*
 * Shows a failure toast for one of three settings operations, chosen by kind: 0 for restore, 1 for
 * share with a localized prefix, and any other kind for backup. Each branch uses the exception's
 * message, or the exception's simple class name when the message is null. For example, an
 * IOException with no message becomes "Backup failed: IOException".
 */
package app.download;

import com.obsatra.app.SettingsActivity;
import com.obsatra.app.R;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsErrorReporter implements Runnable {
    public final SettingsActivity activity;
    public final Exception error;
    public final int kind;

    /**
     * SettingsBackupTask posts kind 2 after a failed write and kind 1 after a failed share, both
     * through runOnUiThread.
     */
    public SettingsErrorReporter(SettingsActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Exception error = this.error;
        SettingsActivity settingsActivity = this.activity;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                Intrinsics.checkNotNullParameter(error, "$e");
                String message = error.getMessage();
                if (message == null) {
                    message = error.getClass().getSimpleName();
                }
                settingsActivity.showToast("Restore failed: " + message);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                Intrinsics.checkNotNullParameter(error, "$e");
                // Only the share prefix comes from resources; the restore and backup prefixes are
                // fixed English strings.
                String prefix = settingsActivity.getString(R.string.settings_share_failed) + ": ";
                String shareMessage = error.getMessage();
                if (shareMessage == null) {
                    shareMessage = error.getClass().getSimpleName();
                }
                settingsActivity.showToast(prefix + shareMessage);
                return;
            default:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                Intrinsics.checkNotNullParameter(error, "$e");
                String backupMessage = error.getMessage();
                if (backupMessage == null) {
                    backupMessage = error.getClass().getSimpleName();
                }
                settingsActivity.showToast("Backup failed: " + backupMessage);
                return;
        }
    }
}

/*
 * Handles the end of an update download for a SettingsActivity, receiving the downloaded file and
 * an error text. A null file means failure: installing is cleared and, if the activity still
 * exists, the status is refreshed and the error shown. Otherwise the status says the installer is
 * opening, installApk is tried, and a SettingsBackupTask is posted to run ten seconds later.
 */
package app.download;

import com.obsatra.app.R;
import com.obsatra.app.SettingsActivity;

public final class DownloadCompleteHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final SettingsActivity activity;

    public DownloadCompleteHandler(SettingsActivity activity) {
        super(2);
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object fileObj, Object errorObj) {
        java.io.File file = (java.io.File) fileObj;
        final java.lang.String error = (java.lang.String) errorObj;
        // installing is cleared only on this path; on success it stays set.
        if (file == null) {
            activity.installing = false;
            if (!activity.isDestroyed()) {
                activity.showUpdateStatus();
                activity.showToast("Download failed: ".concat(error == null ? "unknown error" : error));
            }
        } else {
            if (!activity.isDestroyed()) {
                SettingsActivity settingsActivity = activity;
                java.lang.String status = settingsActivity.getString(R.string.update_opening_installer);
                settingsActivity.setStatusText(status, true);
            }
            // installApk and the delayed post run even when the activity is destroyed; only the
            // status updates check isDestroyed.
            try {
                UpdateChecker.installApk(activity, file);
            } catch (java.lang.Exception e) {
                java.lang.String message = e.getMessage();
                if (message == null) {
                    message = e.getClass().getSimpleName();
                }
                activity.showToast("Could not start the installation: ".concat(message));
            }
            final SettingsActivity settingsActivity = activity;
            settingsActivity.handler.postDelayed(new SettingsBackupTask(settingsActivity, 4), 10000L);
        }
        return kotlin.Unit.INSTANCE;
    }
}

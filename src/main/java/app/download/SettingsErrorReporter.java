package app.download;

import com.obsatra.app.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shows an exception as a toast. `kind` picks the prefix: 0 gives "Restore failed", 1 gives a
 * string resource, and any other value gives "Backup failed".
 */
public final class SettingsErrorReporter implements Runnable {
    public final SettingsActivity activity;
    public final Exception error;
    public final int kind;

    public SettingsErrorReporter(SettingsActivity activity, Exception error, int i) {
        this.kind = i;
        this.activity = activity;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Exception exc = this.error;
        SettingsActivity settingsActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = SettingsActivity.UNUSED_ZERO;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                Intrinsics.checkNotNullParameter(exc, "$e");
                String message = exc.getMessage();
                // getMessage() can be null. The simple class name is used instead, e.g. "Restore
                // failed: NullPointerException".
                if (message == null) {
                    message = exc.getClass().getSimpleName();
                }
                settingsActivity.showToast("Restore failed: " + message);
                return;
            case 1:
                int i3 = SettingsActivity.UNUSED_ZERO;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                Intrinsics.checkNotNullParameter(exc, "$e");
                String str = settingsActivity.getString(2131689621) + ": ";
                String message2 = exc.getMessage();
                if (message2 == null) {
                    message2 = exc.getClass().getSimpleName();
                }
                settingsActivity.showToast(str + message2);
                return;
            default:
                int i4 = SettingsActivity.UNUSED_ZERO;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                Intrinsics.checkNotNullParameter(exc, "$e");
                String message3 = exc.getMessage();
                if (message3 == null) {
                    message3 = exc.getClass().getSimpleName();
                }
                settingsActivity.showToast("Backup failed: " + message3);
                return;
        }
    }
}

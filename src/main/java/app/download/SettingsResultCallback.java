/*
 * Receives two activity results for the settings screen, chosen by kind. Kind 0 handles the answer
 * to the storage permission request. Any other kind handles a document the user picked. Both start
 * their follow-up work on a new Thread, so file work stays off the main thread.
 */
package app.download;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.obsatra.app.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;
import app.tasks.TaskDispatcher;

public final class SettingsResultCallback implements ActivityResultCallback {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsResultCallback(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        int kind = this.kind;
        SettingsActivity settingsActivity = this.activity;
        switch (kind) {
            case 0:
                Boolean granted = (Boolean) result;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                // A denial clears sharePending, so a later grant does not start a share. A grant
                // starts the share (kind 1) if one was pending, otherwise a plain write (kind 0),
                // each on a new thread.
                if (!granted.booleanValue()) {
                    settingsActivity.sharePending = false;
                    settingsActivity.showToast("Storage permission is needed to save the backup");
                    return;
                } else if (settingsActivity.sharePending) {
                    settingsActivity.sharePending = false;
                    new Thread(new SettingsBackupTask(settingsActivity, 1)).start();
                    return;
                } else {
                    new Thread(new SettingsBackupTask(settingsActivity, 0)).start();
                    return;
                }
            default:
                ActivityResult activityResult = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                Intent intent = activityResult.getData();
                Uri data = intent != null ? intent.getData() : null;
                // -1 is Activity.RESULT_OK; a cancelled pick, or a result without a URI, does
                // nothing.
                if (activityResult.getResultCode() == -1 && data != null) {
                    // TaskDispatcher kind 6 receives the chosen URI on the new thread.
                    new Thread(new TaskDispatcher(settingsActivity, 6, data)).start();
                    return;
                }
                return;
        }
    }
}

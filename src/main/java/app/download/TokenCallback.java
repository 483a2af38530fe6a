/*
 * Callback for MainActivity with two roles: onComplete logs the messaging token result, and
 * onActivityResult handles a permission answer by starting the download parked in pendingDownload.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.obsatra.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class TokenCallback implements ActivityResultCallback, OnCompleteListener<String> {
    public final MainActivity activity;

    public TokenCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<String> task) {
        Context context = this.activity;
        Intrinsics.checkNotNullParameter(context, "");
        Intrinsics.checkNotNullParameter(task, "");
        // A failed task logs FAILED with its exception instead of a token.
        String message = "FCM token: " + (task.isSuccessful() ? task.getResult() : "FAILED: " + task.getException());
        Intrinsics.checkNotNullParameter(message, "msg");
        // Only logged in debuggable builds
        if ((context.getApplicationInfo().flags & 2) != 0) {
            Log.d("TTSDEBUG", message);
        }
    }

    @Override
    public void onActivityResult(Object result) {
        Boolean granted = (Boolean) result;
        int i = MainActivity.NO_FLAGS;
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "");
        // A refused permission drops the parked download.
        if (mainActivity.pendingDownload != null && granted.booleanValue()) {
            mainActivity.startDownload(mainActivity.pendingDownload);
        }
        // Cleared after any start, so a parked request is used at most once.
        mainActivity.pendingDownload = null;
    }
}

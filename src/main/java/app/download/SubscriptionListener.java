/*
 * Logs the outcome of a topic subscribe or unsubscribe task once it completes. The store's
 * application context is used only to check whether the app is debuggable. Mode 0 selects the
 * subscribe text and any other value the unsubscribe text. Nothing beyond logging happens on
 * success or failure.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class SubscriptionListener implements OnCompleteListener {
    public final int mode;
    public final BookmarkStore store;
    public final String topic;

    public SubscriptionListener(BookmarkStore store, String topic, int mode) {
        this.mode = mode;
        this.store = store;
        this.topic = topic;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.mode) {
            case 0:
                {
                    Context appCtx = store.appContext;
                    // A failed task has its exception printed in the message; a successful one
                    // shows OK.
                    String message = "subscribe " + topic + " -> " + (task.isSuccessful() ? "OK" : "FAILED: " + task.getException());
                    // log only in debuggable builds
                    if ((appCtx.getApplicationInfo().flags & 2) != 0) {
                        Log.d("TTSDEBUG", message);
                    }
                    return;
                }
            default:
                {
                    Context appCtx = store.appContext;
                    String message = "unsubscribe " + topic + " -> " + (task.isSuccessful() ? "OK" : "FAILED: " + task.getException());
                    // log only in debuggable builds
                    if ((appCtx.getApplicationInfo().flags & 2) != 0) {
                        Log.d("TTSDEBUG", message);
                    }
                    return;
                }
        }
    }
}

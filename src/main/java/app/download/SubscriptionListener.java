package app.download;

import android.content.Context;
import android.util.Log;

/**
 * Completion listener for a topic task. Mode 0 logs it as a subscribe, any other mode as an
 * unsubscribe.
 */
public final class SubscriptionListener implements h1.d_2 {
    public final int mode;
    public final TopicManager manager;
    public final String topic;

    public SubscriptionListener(TopicManager manager, String topic, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.topic = topic;
    }

    @Override
    public final void a(h1.n_2 task) {
        switch (this.mode) {
            case 0:
                {
                    Context appCtx = manager.appCtx;
                    // The task outcome is only logged. No state changes here, whether the task
                    // succeeded or failed.
                    String s = "subscribe " + topic + " -> " + (task.j() ? "OK" : "FAILED: " + task.g());
                    // log only in debuggable builds
                    if ((appCtx.getApplicationInfo().flags & 2) != 0) {
                        Log.d("TTSDEBUG", s);
                    }
                    return;
                }
            default:
                {
                    Context appCtx = manager.appCtx;
                    String s = "unsubscribe " + topic + " -> " + (task.j() ? "OK" : "FAILED: " + task.g());
                    // log only in debuggable builds
                    if ((appCtx.getApplicationInfo().flags & 2) != 0) {
                        Log.d("TTSDEBUG", s);
                    }
                    return;
                }
        }
    }
}

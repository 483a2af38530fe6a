package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import refresh.WidgetRefresher;
import updater.FileCloser;

/**
 * finished is shared with other paths that may end the same broadcast. finish() may be called only
 * once per PendingResult, and whichever path sets the flag first calls it.
 */
public final class WidgetRefreshJob extends a2.e implements Z1.a_2 {
    public final AtomicBoolean finished;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final Context context;

    public WidgetRefreshJob(Context context, AtomicBoolean finished, BroadcastReceiver.PendingResult pendingResult) {
        super(0);
        this.context = context;
        this.finished = finished;
        this.pendingResult = pendingResult;
    }

    @Override
    public final Object b() {
        Context appCtx = this.context;
        a2.d_2.d(appCtx, "$app");
        FileCloser.refresh(appCtx);
        WidgetRefresher.refresh(appCtx);
        // the broadcast is finished only once
        if (this.finished.compareAndSet(false, true)) {
            this.pendingResult.finish();
        }
        return O1.i_2.c;
    }
}

/*
 * A no-argument callback that refreshes both widget updaters and then finishes a broadcast's
 * PendingResult. The AtomicBoolean comes from the caller, so every holder of the same flag that
 * uses compareAndSet competes, and only the first one calls finish.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import app.widgets.WidgetRefresher;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import widgets.MySeriesWidgetUpdater;

public final class WidgetRefreshJob extends Lambda implements Function0 {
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
    public final Object invoke() {
        Context appCtx = this.context;
        Intrinsics.checkNotNullExpressionValue(appCtx, "$app");
        MySeriesWidgetUpdater.update(appCtx);
        WidgetRefresher.refresh(appCtx);
        // the broadcast is finished only once
        if (this.finished.compareAndSet(false, true)) {
            this.pendingResult.finish();
        }
        return Unit.INSTANCE;
    }
}

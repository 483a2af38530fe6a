/*
 * Scrolls the list in one calendar widget to a given position and then finishes the broadcast's
 * `PendingResult`. The `finally` block calls `finish()` even when building or sending the update
 * throws, so the asynchronous broadcast is always completed. It runs once per instance, with all
 * inputs fixed at construction.
 */
package app.download;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;
import com.obsatra.app.R;

public final class WidgetUpdateRunnable implements Runnable {
    public final Context context;
    /**
     * Item index in `widget_list` to scroll to.
     */
    public final int scrollPosition;
    public final AppWidgetManager appWidgetManager;
    public final int appWidgetId;
    public final BroadcastReceiver.PendingResult pendingResult;

    public WidgetUpdateRunnable(Context context, int scrollPosition, AppWidgetManager appWidgetManager, int appWidgetId, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.scrollPosition = scrollPosition;
        this.appWidgetManager = appWidgetManager;
        this.appWidgetId = appWidgetId;
        this.pendingResult = pendingResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int scrollPosition = this.scrollPosition;
        AppWidgetManager appWidgetManager = this.appWidgetManager;
        int appWidgetId = this.appWidgetId;
        BroadcastReceiver.PendingResult pendingResult = this.pendingResult;
        Context context = this.context;
        Intrinsics.checkNotNullParameter(context, "$context");
        try {
            // Scroll the widget's list to the given position
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
            remoteViews.setScrollPosition(R.id.widget_list, scrollPosition);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
        } finally {
            // Completes the broadcast that was kept open for this update. It must run exactly
            // once, and the `finally` block guarantees that.
            pendingResult.finish();
        }
    }
}

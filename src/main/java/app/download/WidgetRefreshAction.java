package app.download;

import android.content.Context;

import app.downloads.ui.AppHelpers;
import app.widgets.WidgetRefresher;
import widgets.MySeriesWidgetUpdater;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Kinds 0 and 1 both update the calendar widgets, and kind 2 only redraws the My Series widgets.
 * Other kinds update the calendar widgets and then schedule the next tick (WidgetRefresher.refresh).
 */
public final class WidgetRefreshAction extends Lambda implements Function0 {
    public final int kind;
    public final Context context;

    public WidgetRefreshAction(Context context, int kind) {
        super(0);
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Context context = this.context;
        switch (kind) {
            case 0:
                AppHelpers.updateCalendarWidgets(context);
                return Unit.INSTANCE;
            case 1:
                AppHelpers.updateCalendarWidgets(context);
                return Unit.INSTANCE;
            case 2:
                MySeriesWidgetUpdater.update(context);
                return Unit.INSTANCE;
            default:
                Intrinsics.checkNotNullExpressionValue(context, "$app");
                AppHelpers.updateCalendarWidgets(context);
                WidgetRefresher.refresh(context);
                return Unit.INSTANCE;
        }
    }
}

package app.download;

import android.content.Context;

import app.downloads.ui.AppHelpers;
import app.widgets.WidgetRefresher;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Kinds 0 and 1 both update the calendar widgets, and kind 2 only calls l1.b.w. Other kinds update
 * the calendar widgets and then run WidgetRefresher.refreshAll.
 */
public final class WidgetRefreshAction extends Lambda implements Function0 {
    public final int kind;
    public final Context context;

    public WidgetRefreshAction(Context context, int i) {
        super(0);
        this.kind = i;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Context context = this.context;
        switch (i) {
            case 0:
                AppHelpers.updateCalendarWidgets(context);
                return Unit.INSTANCE;
            case 1:
                AppHelpers.updateCalendarWidgets(context);
                return Unit.INSTANCE;
            case 2:
                l1.b.w(context);
                return Unit.INSTANCE;
            default:
                Intrinsics.checkNotNullExpressionValue(context, "$app");
                AppHelpers.updateCalendarWidgets(context);
                WidgetRefresher.refreshAll(context);
                return Unit.INSTANCE;
        }
    }
}

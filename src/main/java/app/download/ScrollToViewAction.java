/*
 * Deferred action that scrolls the calendar page's scroll view so the given view's top is at the
 * top of the viewport. It either animates the scroll or jumps there, depending on `smooth`.
 */
package app.download;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ScrollToViewAction extends Lambda implements Function0 {
    public final boolean smooth;
    public final CalendarPage page;
    public final View view;

    public ScrollToViewAction(boolean smooth, CalendarPage page, View view) {
        super(0);
        this.smooth = smooth;
        this.page = page;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        boolean smooth = this.smooth;
        View view = this.view;
        CalendarPage calendarPage = this.page;
        if (smooth) {
            // `getTop()` is read when `invoke` runs, not when the action is built, so it reflects
            // the layout at that moment. The value is relative to the view's parent.
            calendarPage.scrollView.smoothScrollTo(0, view.getTop());
        } else {
            calendarPage.scrollView.scrollTo(0, view.getTop());
        }
        return Unit.INSTANCE;
    }
}

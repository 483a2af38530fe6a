/*
 * Two chained jobs refresh a CalendarPage from CalendarRepository. Kinds 0 and 2 load events and
 * then post kind 1 or kind 3 through the page's handler, and that follow-up reloads the page
 * depending on whether it is shown.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class PageLoadRunnable implements Runnable {
    // 0/2 load in the background, 1/3 reload on the main thread afterwards
    public final int kind;
    public final CalendarPage calendarPage;

    public PageLoadRunnable(int kind, CalendarPage calendarPage) {
        this.kind = kind;
        this.calendarPage = calendarPage;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CalendarPage page = this.calendarPage;
                Intrinsics.checkNotNullParameter(page, "this$0");
                // Any load failure is swallowed, so the follow-up is posted even when loading
                // fails.
                try {
                    CalendarRepository.INSTANCE.loadEvents(page.activity);
                } catch (Exception e) {
                }
                page.handler.post(new PageLoadRunnable(1, page));
                return;
            }
            case 1: {
                CalendarPage page = this.calendarPage;
                Intrinsics.checkNotNullParameter(page, "this$0");
                // Kind 1 reloads only a page that is not shown, the reverse of the last case
                // below, which reloads only a shown page.
                if (page.isShown()) {
                    return;
                }
                page.reload(true);
                return;
            }
            case 2: {
                CalendarPage page = this.calendarPage;
                Intrinsics.checkNotNullParameter(page, "this$0");
                try {
                    CalendarRepository.INSTANCE.loadEvents(page.activity);
                } catch (Exception e) {
                }
                page.handler.post(new PageLoadRunnable(3, page));
                return;
            }
            default: {
                CalendarPage page = this.calendarPage;
                Intrinsics.checkNotNullParameter(page, "this$0");
                if (page.isShown()) {
                    page.reload(true);
                    return;
                }
                return;
            }
        }
    }
}

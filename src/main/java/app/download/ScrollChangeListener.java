package app.download;

import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;

/**
 * Keeps calendarPage.selectedIndex on the section at the top of the scroll view.
 */
public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final CalendarPage page;

    public ScrollChangeListener(CalendarPage calendarPage) {
        this.page = calendarPage;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        CalendarPage calendarPage = this.page;
        // suppressScrollUntil is compared with uptime milliseconds, and scrolls before it are
        // ignored.
        if (SystemClock.uptimeMillis() >= calendarPage.suppressScrollUntil) {
            ArrayList<CalendarSection> sections = calendarPage.sections;
            if (!sections.isEmpty()) {
                // Last visible section whose top has scrolled past the viewport top
                CalendarSection current = null;
                for (CalendarSection section : sections) {
                    // A visible (0) section counts as reached when its top is within 8 px below
                    // scrollY. The last match wins, so sections must be listed top to bottom.
                    if (section.view.getVisibility() == 0 && section.view.getTop() <= scrollY + 8) {
                        current = section;
                    }
                }
                int index;
                if (current == null) {
                    index = -1;
                } else {
                    index = calendarPage.sectionKeys.indexOf(current.key);
                }
                // A key missing from sectionKeys (-1) or an unchanged index skips updateSelection.
                if (index >= 0 && index != calendarPage.selectedIndex) {
                    calendarPage.selectedIndex = index;
                    calendarPage.updateSelection();
                }
            }
        }
    }
}

package app.download;

import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;

/**
 * Keeps calendarPage.selectedDayIndex on the section at the top of the scroll view.
 */
public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final CalendarPage page;

    public ScrollChangeListener(CalendarPage page) {
        this.page = page;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        CalendarPage calendarPage = this.page;
        // ignoreScrollUntil is compared with uptime milliseconds, and scrolls before it are
        // ignored.
        if (SystemClock.uptimeMillis() >= calendarPage.ignoreScrollUntil) {
            ArrayList<DayGroup> sections = calendarPage.dayGroups;
            if (!sections.isEmpty()) {
                // Last visible section whose top has scrolled past the viewport top
                DayGroup current = null;
                for (DayGroup section : sections) {
                    // A visible (0) section counts as reached when its top is within 8 px below
                    // scrollY. The last match wins, so sections must be listed top to bottom.
                    if (section.dayView.getVisibility() == 0 && section.dayView.getTop() <= scrollY + 8) {
                        current = section;
                    }
                }
                int index;
                if (current == null) {
                    index = -1;
                } else {
                    index = calendarPage.dayKeys.indexOf(current.dayKey);
                }
                // A key missing from dayKeys (-1) or an unchanged index skips updateDayHighlights.
                if (index >= 0 && index != calendarPage.selectedDayIndex) {
                    calendarPage.selectedDayIndex = index;
                    calendarPage.updateDayHighlights();
                }
            }
        }
    }
}

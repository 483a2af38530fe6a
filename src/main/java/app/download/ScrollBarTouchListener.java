/*
 * Turns touches on the calendar's day scrubber into a selected day and a jump of the event list to
 * that day. Each press or drag maps the touch height to an index into dayLabels, updates the
 * highlight, loads any pending day groups, and scrolls to the first visible group for that date
 * counted from today. Every event is consumed and parents are told not to intercept, so the drag
 * keeps reaching this view.
 */
package app.download;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Calendar;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ScrollBarTouchListener implements View.OnTouchListener {

    public final CalendarPage owner;

    public ScrollBarTouchListener(CalendarPage owner){
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        Intrinsics.checkNotNullParameter(owner, "this$0");
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Intrinsics.checkNotNull(v);
            owner.hideKeyboard(v);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Map the touch height onto a day index.
            float y = event.getY();
            int height = v.getHeight();
            // Height is floored at 1 to avoid dividing by zero. Example: y 250 on a 1000-pixel bar
            // with 14 labels gives 0.25 * 14 = 3.5, truncated to 3; touches above or below the bar
            // clamp to the first or last index, and no labels gives 0.
            float fraction = y / (height < 1 ? 1 : height);
            CalendarPage screen = owner;
            int position = (int) (fraction * screen.dayLabels.size());
            int lastIndex = screen.dayLabels.size() - 1;
            if (lastIndex < 0) {
                lastIndex = 0;
            }
            int clampedPosition = RangesKt.coerceIn(position, 0, lastIndex);
            if (clampedPosition != screen.selectedDayIndex) {
                if (clampedPosition != screen.selectedDayIndex) {
                    screen.selectedDayIndex = clampedPosition;
                    screen.updateDayHighlights();
                }
                // Only the initial press asks for a smooth scroll; drag updates pass false.
                boolean smooth = event.getActionMasked() == MotionEvent.ACTION_DOWN;
                boolean hasPendingGroups = !screen.pendingGroups.isEmpty();
                if (hasPendingGroups) {
                    // All pending groups are added so the target day exists as a view, and the
                    // filter is reapplied to set their visibility.
                    screen.addDayGroups(Integer.MAX_VALUE);
                    screen.applyFilter();
                }
                Calendar target = Calendar.getInstance();
                // Index 0 is today, so index 3 targets the date three days ahead.
                target.add(Calendar.DAY_OF_YEAR, clampedPosition);
                int targetDayKey = CalendarPage.dayKey(target);
                ArrayList<DayGroup> visibleGroups = new ArrayList<>();
                for (Object element : screen.dayGroups) {
                    if (((DayGroup) element).dayView.getVisibility() == View.VISIBLE) {
                        visibleGroups.add((DayGroup) element);
                    }
                }
                // First visible group on or after the target day, else the fallback group.
                DayGroup targetGroup = null;
                for (DayGroup visibleGroup : visibleGroups) {
                    if (visibleGroup.dayKey >= targetDayKey) {
                        targetGroup = visibleGroup;
                        break;
                    }
                }
                // When the target lies after every visible group, the last visible one is used.
                if (targetGroup == null) {
                    targetGroup = CollectionsKt.lastOrNull(visibleGroups);
                }
                if (targetGroup != null) {
                    View targetView = targetGroup.dayView;
                    if (targetView != null) {
                        // Sets ignoreScrollUntil to 700 ms past the current uptime before the
                        // scroll starts.
                        screen.ignoreScrollUntil = SystemClock.uptimeMillis() + 700;
                        ScrollToViewAction scrollRunnable = new ScrollToViewAction(smooth, screen, targetView);
                        // With groups just added, the scroll is posted to the scroll view so it
                        // runs after this handler returns, not against views created a moment ago.
                        if (hasPendingGroups) {
                            screen.scrollView.post(new CallbackRunner(scrollRunnable, 1));
                        } else {
                            scrollRunnable.invoke();
                        }
                    }
                }
            }
            ViewParent parent = v.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return true;
    }
}

package app.download;

import android.view.View;
import android.widget.TextView;

import kotlin.Pair;

import java.util.List;

/**
 * One day group on the calendar page: its day key, header view, count label, and each episode
 * with its row view.
 */
public final class DayGroup {
    public final int dayKey;
    public final View dayView;
    public final TextView label;
    public final List<Pair<CalendarEvent, View>> rows;

    public DayGroup(int dayKey, View dayView, TextView label, List<Pair<CalendarEvent, View>> rows) {
        this.dayKey = dayKey;
        this.dayView = dayView;
        this.label = label;
        this.rows = rows;
    }
}

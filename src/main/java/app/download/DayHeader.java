package app.download;

import java.util.Date;

/**
 * Agenda row for one date. today (the date is today) and count are stored as given.
 */
public final class DayHeader extends AgendaItem {
    public final int count;
    public final Date date;
    public final boolean today;

    public DayHeader(Date date, boolean today, int count) {
        this.date = date;
        this.today = today;
        this.count = count;
    }
}

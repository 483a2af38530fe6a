package app.download;

import java.util.Date;

/**
 * Agenda row for one date. isToday and count are stored as given.
 */
public final class DateItem extends AgendaItem {
    public final int count;
    public final Date date;
    public final boolean isToday;

    public DateItem(Date date, boolean z, int i) {
        this.date = date;
        this.isToday = z;
        this.count = i;
    }
}

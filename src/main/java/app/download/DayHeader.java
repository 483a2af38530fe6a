package app.download;

import java.util.Date;

/**
 * Agenda row for one date. flag (the date is today) and count are stored as given.
 */
public final class DayHeader extends AgendaItem {
    public final int count;
    public final Date date;
    public final boolean flag;

    public DayHeader(Date date, boolean z, int i) {
        this.date = date;
        this.flag = z;
        this.count = i;
    }
}

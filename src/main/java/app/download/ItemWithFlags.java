package app.download;

/**
 * Agenda row wrapping one CalendarEvent, with flags for showing rating and airtime.
 */
public final class ItemWithFlags extends AgendaItem {
    public final CalendarEvent item;
    public final boolean showRating;
    public final boolean showAirtime;

    public ItemWithFlags(CalendarEvent calendarEvent, boolean z, boolean z2) {
        this.item = calendarEvent;
        this.showRating = z;
        this.showAirtime = z2;
    }
}

package app.download;

/**
 * Agenda row wrapping one CalendarEvent, with flags for a passed event (flag_one) and a show's
 * last event before a break (flag_two, the finale marker).
 */
public final class EventItem extends AgendaItem {
    public final CalendarEvent item;
    public final boolean flag_one;
    public final boolean flag_two;

    public EventItem(CalendarEvent calendarEvent, boolean passed, boolean finale) {
        this.item = calendarEvent;
        this.flag_one = passed;
        this.flag_two = finale;
    }
}

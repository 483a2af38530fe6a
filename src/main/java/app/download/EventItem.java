package app.download;

/**
 * Agenda row wrapping one CalendarEvent, with flags for a passed event (passed) and a show's
 * last event before a break (finale, the finale marker).
 */
public final class EventItem extends AgendaItem {
    public final CalendarEvent item;
    public final boolean passed;
    public final boolean finale;

    public EventItem(CalendarEvent calendarEvent, boolean passed, boolean finale) {
        this.item = calendarEvent;
        this.passed = passed;
        this.finale = finale;
    }
}

package app.download;

/**
 * A row of the calendar widget's agenda list: a DayHeader or an EventItem.
 */
public abstract class AgendaItem {
}

package app.download;

/**
 * A row of the My Series widget list: a TitleItem header or a SeriesItem.
 */
public abstract class WidgetItem {
}

/*
 * Heading entry with a title and highlight flag. This constructor always leaves `subtitle` null.
 */
package app.download;

public final class TitleItem extends WidgetItem {
    public final String title;
    public final boolean highlighted;
    public final String subtitle;

    public TitleItem(String title, boolean highlighted) {
        this.title = title;
        this.highlighted = highlighted;
        this.subtitle = null;
    }
}

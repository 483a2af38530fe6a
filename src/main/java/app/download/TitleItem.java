package app.download;

/**
 * Title row of a widget list. This constructor always leaves subtitle null.
 */
public final class TitleItem extends WidgetItem {
    public final String title;
    public final boolean highlighted;
    public final String subtitle;

    public TitleItem(String str, boolean z) {
        this.title = str;
        this.highlighted = z;
        this.subtitle = null;
    }
}

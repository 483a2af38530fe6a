/*
 * List entry that wraps a non-null `Series` with a highlight flag.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class SeriesItem extends WidgetItem {
    public final boolean highlighted;
    public final Series series;

    public SeriesItem(Series series, boolean highlighted) {
        Intrinsics.checkNotNullParameter(series, "series");
        this.series = series;
        this.highlighted = highlighted;
    }
}

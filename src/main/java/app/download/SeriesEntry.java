/*
 * Immutable pairing of a Series with a flag telling whether it is enabled.
 */
package app.download;

public final class SeriesEntry {

    public final Series series;

    public final boolean enabled;

    public SeriesEntry(Series series, boolean enabled) {
        this.series = series;
        this.enabled = enabled;
    }
}

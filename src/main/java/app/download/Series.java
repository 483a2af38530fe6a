/*
 * An immutable record of one bookmarked series, compared by value over all ten fields. It also
 * offers a copy helper that picks fields by bit mask and a secondary constructor that fills
 * defaults by bit mask. Times are epoch seconds, as BookmarkStore converts them with a factor of
 * 1000.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class Series {
    public final String date;
    public final String label;
    public final String image;
    public final String last;
    public final String seen;
    /**
     * Epoch seconds when the series was marked done; BookmarkStore writes 0 when there is none.
     */
    public final long done;

    public final long nextAirTime;
    public final int id;

    public final String title;

    public final String url;

    /**
     * Only label, date, last and seen are null-checked here. Callers must still pass non-null
     * title, url and image, because hashCode calls hashCode on them and copy checks them.
     */
    public Series(int id, String title, String url, String image, long nextAirTime, String label, String date, String last, String seen, long done) {
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(date, "date");
        Intrinsics.checkNotNullParameter(last, "last");
        Intrinsics.checkNotNullParameter(seen, "seen");
        this.id = id;
        this.title = title;
        this.url = url;
        this.image = image;
        this.nextAirTime = nextAirTime;
        this.label = label;
        this.date = date;
        this.last = last;
        this.seen = seen;
        this.done = done;
    }

    // Bits in mask choose which values are taken from the existing series instead of the arguments.
    public static Series copy(Series series, String newTitle, String newImage, long newNextAirTime, String newLabel, String newDate, String newLast, String newSeen, long newDone, int mask) {
        int id = series.id;
        String title = (mask & 2) != 0 ? series.title : newTitle;
        String url = series.url;
        String image = (mask & 8) != 0 ? series.image : newImage;
        long nextAirTime = (mask & 16) != 0 ? series.nextAirTime : newNextAirTime;
        String label = (mask & 32) != 0 ? series.label : newLabel;
        String date = (mask & 64) != 0 ? series.date : newDate;
        String last = (mask & 128) != 0 ? series.last : newLast;
        newSeen = (mask & 256) != 0 ? series.seen : newSeen;
        long done = (mask & 512) != 0 ? series.done : newDone;
        series.getClass();
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(image, "image");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(date, "date");
        Intrinsics.checkNotNullParameter(last, "last");
        Intrinsics.checkNotNullParameter(newSeen, "seen");
        return new Series(id, title, url, image, nextAirTime, label, date, last, newSeen, done);
    }

    public final long getNextAirTime() {
        return this.nextAirTime;
    }

    /**
     * Clamps any non-positive time to 0, so -5 and 0 both return 0 and 1700 stays 1700.
     */
    public final long effectiveNextAirTime() {
        long next = this.nextAirTime;
        if (next <= 0) {
            return 0L;
        }
        return next;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Series)) {
            return false;
        }
        Series series = (Series) obj;
        if (this.id != series.id) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, series.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, series.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.image, series.image)) {
            return false;
        }
        if (this.nextAirTime != series.nextAirTime) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, series.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.date, series.date)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.last, series.last)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.seen, series.seen)) {
            return false;
        }
        return this.done == series.done;
    }

    @Override
    public final int hashCode() {
        // Folds the same ten fields that equals compares, using factor 31. Equal series therefore
        // always share a hash code.
        int result = Integer.hashCode(this.id) * 31;
        result = (this.title.hashCode() + result) * 31;
        result = (this.url.hashCode() + result) * 31;
        result = (this.image.hashCode() + result) * 31;
        result = (Long.hashCode(this.nextAirTime) + result) * 31;
        result = (this.label.hashCode() + result) * 31;
        result = (this.date.hashCode() + result) * 31;
        result = (this.last.hashCode() + result) * 31;
        result = (this.seen.hashCode() + result) * 31;
        return Long.hashCode(this.done) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Series(id=");
        sb.append(this.id);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", image=");
        sb.append(this.image);
        sb.append(", next=");
        sb.append(this.nextAirTime);
        sb.append(", label=");
        sb.append(this.label);
        sb.append(", date=");
        sb.append(this.date);
        sb.append(", last=");
        sb.append(this.last);
        sb.append(", seen=");
        sb.append(this.seen);
        sb.append(", done=");
        sb.append(this.done);
        sb.append(")");
        return sb.toString();
    }

    // Bits in mask choose defaults for nextAirTime, label, date and last.
    public Series(int id, String title, String url, String image, long nextAirTime, String label, String date, String last, int mask) {
        this(id, title, url, image, (mask & 16) != 0 ? 0L : nextAirTime, (mask & 32) != 0 ? "" : label, (mask & 64) != 0 ? "" : date, (mask & 128) != 0 ? "" : last, "", 0L);
    }
}

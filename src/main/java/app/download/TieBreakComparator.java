package app.download;

import java.util.Comparator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.comparisons.ComparisonsKt;

/**
 * The delegate decides first. Ties are broken by lowercase name, so equal keys still get a fixed
 * order. Items must be DownloadItem for the tie-break cast.
 */
public final class TieBreakComparator implements Comparator {
    public final Comparator delegate;

    public TieBreakComparator(SortComparator comparator) {
        this.delegate = comparator;
    }


    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int compare = this.delegate.compare(obj, obj2);
        if (compare != 0) {
            return compare;
        }
        String lowerCase = ((DownloadItem) obj).name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String lowerCase2 = ((DownloadItem) obj2).name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
        return ComparisonsKt.compareValues(lowerCase, lowerCase2);
    }
}

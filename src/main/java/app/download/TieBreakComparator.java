/*
 * Orders by the delegate first and, only when it reports a tie, by item name lowercased with
 * Locale.ROOT. The tie step casts both arguments to DownloadItem, so it suits only delegates whose
 * kind compares download items. For example, two items with equal totals sort as "a.mp4" before
 * "B.mp4".
 */
package app.download;

import java.util.Comparator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.comparisons.ComparisonsKt;

public final class TieBreakComparator implements Comparator {
    public final Comparator delegate;

    public TieBreakComparator(SortComparator delegate) {
        this.delegate = delegate;
    }


    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        int result = this.delegate.compare(first, second);
        if (result != 0) {
            return result;
        }
        String firstName = ((DownloadItem) first).name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(firstName, "toLowerCase(...)");
        String secondName = ((DownloadItem) second).name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(secondName, "toLowerCase(...)");
        return ComparisonsKt.compareValues(firstName, secondName);
    }
}

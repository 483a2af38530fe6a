/*
 * Comparators for several lists, chosen by kind, each casting its arguments to that list's element
 * type. Kinds 0 to 2 compare download items, kind 3 files, and kinds 4 to 8 Series. Any other kind
 * compares Triples whose first element is a Long. Every comparison goes through compareValues,
 * which also accepts nulls and orders them first.
 */
package app.download;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.comparisons.ComparisonsKt;
import app.downloads.ui.AppHelpers;
import kotlin.Triple;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // Lowercasing with Locale.ROOT gives the same case-insensitive order under every
                // device locale, so "alpha" comes before "Beta".
                String firstName = ((DownloadItem) first).name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(firstName, "toLowerCase(...)");
                String secondName = ((DownloadItem) second).name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(secondName, "toLowerCase(...)");
                return ComparisonsKt.compareValues(firstName, secondName);
            case 1:
                // second is compared with first, so larger totals come first; each total is first
                // passed through coerceAtLeastLong with 0.
                return ComparisonsKt.compareValues(AppHelpers.coerceAtLeastLong(((DownloadItem) second).total, 0L), AppHelpers.coerceAtLeastLong(((DownloadItem) first).total, 0L));
            case 2:
                DownloadItem secondItem = (DownloadItem) second;
                // An item's time is doneAt when positive, otherwise created, and newer times come
                // first. So an item finished at 200 comes before one created at 100 that never
                // finished.
                Long secondTime = secondItem.doneAt > 0L ? secondItem.doneAt : secondItem.created;
                DownloadItem firstItem = (DownloadItem) first;
                return ComparisonsKt.compareValues(secondTime, firstItem.doneAt > 0L ? firstItem.doneAt : firstItem.created);
            case 3:
                // Files with the oldest lastModified come first.
                return ComparisonsKt.compareValues(((File) first).lastModified(), ((File) second).lastModified());
            case 4:
                // Kinds 4, 5 and 7 sort by nextAirTime ascending; kinds 6 and 8 sort descending.
                return ComparisonsKt.compareValues(((Series) first).nextAirTime, ((Series) second).nextAirTime);
            case 5:
                return ComparisonsKt.compareValues(((Series) first).nextAirTime, ((Series) second).nextAirTime);
            case 6:
                return ComparisonsKt.compareValues(((Series) second).nextAirTime, ((Series) first).nextAirTime);
            case 7:
                return ComparisonsKt.compareValues(((Series) first).nextAirTime, ((Series) second).nextAirTime);
            case 8:
                return ComparisonsKt.compareValues(((Series) second).nextAirTime, ((Series) first).nextAirTime);
            default:
                // Ascending by the Triple's first element.
                return ComparisonsKt.compareValues((Long) ((Triple) first).getFirst(), (Long) ((Triple) second).getFirst());
        }
    }
}

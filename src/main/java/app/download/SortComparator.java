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

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Lowercasing with Locale.ROOT keeps the name order the same on every device
                // locale.
                String lowerCase = ((DownloadItem) obj).name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String lowerCase2 = ((DownloadItem) obj2).name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                return ComparisonsKt.compareValues(lowerCase, lowerCase2);
            case 1:
                // Arguments are swapped, so the largest total comes first. Negative totals count
                // as 0 and sort last.
                return ComparisonsKt.compareValues(AppHelpers.coerceAtLeastLong(((DownloadItem) obj2).total, 0L), AppHelpers.coerceAtLeastLong(((DownloadItem) obj).total, 0L));
            case 2:
                DownloadItem downloadItem = (DownloadItem) obj2;
                // Uses the finish time, falling back to creation time when doneAt is 0 or less.
                // The swapped arguments put the newest first.
                Long j = downloadItem.doneAt > 0L ? downloadItem.doneAt : downloadItem.created;
                DownloadItem downloadItem2 = (DownloadItem) obj;
                return ComparisonsKt.compareValues(j, downloadItem2.doneAt > 0L ? downloadItem2.doneAt : downloadItem2.created);
            case 3:
                // Oldest file first.
                return ComparisonsKt.compareValues(((File) obj).lastModified(), ((File) obj2).lastModified());
            case 4:
                // Kinds 4, 5 and 7 sort by nextAirTime ascending; kinds 6 and 8 sort descending.
                return ComparisonsKt.compareValues(((Series) obj).nextAirTime, ((Series) obj2).nextAirTime);
            case 5:
                return ComparisonsKt.compareValues(((Series) obj).nextAirTime, ((Series) obj2).nextAirTime);
            case 6:
                return ComparisonsKt.compareValues(((Series) obj2).nextAirTime, ((Series) obj).nextAirTime);
            case 7:
                return ComparisonsKt.compareValues(((Series) obj).nextAirTime, ((Series) obj2).nextAirTime);
            case 8:
                return ComparisonsKt.compareValues(((Series) obj2).nextAirTime, ((Series) obj).nextAirTime);
            default:
                return ComparisonsKt.compareValues((Long) ((Triple) obj).getFirst(), (Long) ((Triple) obj2).getFirst());
        }
    }
}

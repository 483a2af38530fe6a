/*
 * Date helpers that decide which series belong in a today list, and that build that list. Days are
 * compared through an integer key, year times 1000 plus day of year, in the default calendar and
 * time zone; times are Unix seconds. dayKeyOf prefers a date parsed from the series' date text
 * over its next air time. isAiringToday and hasAirDate classify a series, and buildEpisodeList
 * uses them to split the input into three groups, tags each row, sorts the rows and maps them to
 * SeriesEntry.
 */
package app.download;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class EpisodeDates {

    /**
     * Returns 0 for a series with no next air time. Otherwise it returns the key of the date
     * parsed from the text, or the key of the air time when the text yields no valid date.
     */
    public static int dayKeyOf(Series s, long now) {
        Intrinsics.checkNotNullParameter(s, "s");
        if (s.getNextAirTime() <= 0L) {
            return 0;
        }
        // Matches the first four-digit year followed by a one- or two-digit month and a one- or
        // two-digit day, separated by any non-digit characters.
        MatchResult match = new Regex("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})").find(s.date, 0);
        Integer parsedKey = null;
        if (match != null) {
            try {
                Calendar cal = Calendar.getInstance();
                // Non-lenient, so an impossible month or day throws on get instead of rolling
                // over. The catch then leaves parsedKey null and the air-time fallback applies.
                cal.setLenient(false);
                cal.clear();
                // Calendar months are zero-based, hence the minus one on the month group.
                cal.set(Integer.parseInt((String) match.getGroupValues().get(1)),
                        Integer.parseInt((String) match.getGroupValues().get(2)) - 1,
                        Integer.parseInt((String) match.getGroupValues().get(3)));
                // Calendar field 1 is YEAR and field 6 is DAY_OF_YEAR. For example, day 45 of year
                // Y gives Y*1000+45, so keys sort in date order within and across years.
                parsedKey = cal.get(1) * 1000 + cal.get(6);
            } catch (Exception unused) {
            }
        }
        int key;
        if (parsedKey != null) {
            key = parsedKey;
        } else {
            key = dayKey(s.getNextAirTime());
        }
        int todayKey = dayKey(now);
        // A still upcoming episode whose listed date is already past counts as today
        return s.getNextAirTime() > now && key < todayKey ? todayKey : key;
    }

    /**
     * True when the series' day key equals today's key, or when its air time has already passed
     * and fell on today's date.
     */
    public static boolean isAiringToday(Series s, long now) {
        Intrinsics.checkNotNullParameter(s, "s");
        if (s.getNextAirTime() <= 0L) {
            return false;
        }
        if (dayKeyOf(s, now) != dayKey(now)) {
            if (!(s.getNextAirTime() <= now && isToday(s.getNextAirTime()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the air time is not in the future (0, meaning none, included) and the label
     * is neither blank nor "N/A" in any case.
     */
    public static boolean hasAirDate(Series s, long now) {
        Intrinsics.checkNotNullParameter(s, "s");
        if (s.getNextAirTime() <= now) {
            String label = s.label;
            if (!StringsKt.isBlank(label) && !label.equalsIgnoreCase("N/A")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the year and day of year of the given moment with those of the current time, both
     * in the default time zone.
     */
    public static boolean isToday(long unixSeconds) {
        Calendar now = Calendar.getInstance();
        int year = now.get(1);
        int nowDay = now.get(6);
        // The value is multiplied by 1000 because Calendar takes epoch milliseconds, while callers
        // pass seconds.
        now.setTimeInMillis(unixSeconds * 1000);
        return now.get(1) == year && now.get(6) == nowDay;
    }

    // year * 1000 + day of year
    public static int dayKey(long seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(seconds * 1000);
        return (cal.get(1) * 1000) + cal.get(6);
    }

    /**
     * Uses whole days and the leftover whole hours, dropping minutes. For example, 90000 gives "1
     * Day 1 H", 172800 gives "2 Days", 7200 gives "2 H", and 1800 gives "Less than 1 H". Zero or
     * negative input also gives "Less than 1 H".
     */
    public static String formatDuration(long seconds) {
        long days = (seconds / 86400);
        long hours = ((seconds % 86400) / 3600);
        String label = days == 1 ? "1 Day" : days + " Days";
        if (days > 0 && hours > 0) {
            return label + " " + hours + " H";
        } else if (days <= 0) {
            return hours > 0 ? hours + " H" : "Less than 1 H";
        } else {
            return label;
        }
    }

    /**
     * Forms three groups: airing today without a label, labelled and airing or aired today, and
     * done today. The first two cannot share a series, because one requires !hasAirDate and the
     * other requires hasAirDate. The id sets keep a done-today row from repeating a series already
     * listed.
     */
    public static ArrayList<SeriesEntry> buildEpisodeList(ArrayList<Series> fullSeries, long todayEpoch) {

        List<Series> airingToday = new ArrayList<>();
        for (Object element : fullSeries) {
            Series series = (Series) element;
            if (EpisodeDates.isAiringToday(series, todayEpoch) && !EpisodeDates.hasAirDate(series, todayEpoch)) {
                airingToday.add(series);
            }
        }

        ArrayList<Integer> airingTodayIdList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(airingToday, 10));
        for (Series series : airingToday) {
            int id = series.id;
            airingTodayIdList.add(id);
        }
        // Hash sets give a constant-time id lookup for each series in the done-today pass.
        Set<Integer> airingTodayIds = CollectionsKt.toHashSet(airingTodayIdList);

        List<Series> dateAiring = new ArrayList<>();
        for (Object element2 : fullSeries) {
            Series it2 = (Series) element2;
            // A labelled series also counts when its air time, already passed, fell today.
            if (EpisodeDates.hasAirDate(it2, todayEpoch) && (EpisodeDates.isAiringToday(it2, todayEpoch)
                    || (it2.getNextAirTime() > 0 && EpisodeDates.isToday(it2.getNextAirTime())))) {
                dateAiring.add(it2);
            }
        }

        ArrayList<Integer> dateAiringIdList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dateAiring, 10));
        for (Series series : dateAiring) {
            int id = series.id;
            dateAiringIdList.add(id);
        }
        Set<Integer> dateAiringIds = CollectionsKt.toHashSet(dateAiringIdList);

        List<Series> doneToday = new ArrayList<>();
        for (Object element : fullSeries) {
            Series series = (Series) element;
            long done = series.done;
            // done is a Unix-second timestamp, so isToday applies to it just as it does to air
            // times.
            if (done > 0 && EpisodeDates.isToday(done) && !airingTodayIds.contains(series.id) && !dateAiringIds.contains(series.id)) {
                doneToday.add(series);
            }
        }

        // Each Triple holds the sort time, the series and the flag passed on to SeriesEntry. The
        // flag is false only for rows from the airing-today group.
        ArrayList<Triple<Long, Series, Boolean>> airingTodayRows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(airingToday, 10));
        for (Series series : airingToday) {
            airingTodayRows.add(new Triple<>(series.getNextAirTime(), series, false));
        }

        ArrayList<Triple<Long, Series, Boolean>> doneTodayRows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(doneToday, 10));
        for (Series series : doneToday) {
            doneTodayRows.add(new Triple<>(Long.valueOf(series.done), series, true));
        }

        ArrayList<Triple<Long, Series, Boolean>> dateAiringRows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dateAiring, 10));
        for (Series series : dateAiring) {
            dateAiringRows.add(new Triple<>(series.getNextAirTime(), series, true));
        }

        List combined = CollectionsKt.plus(CollectionsKt.plus(airingTodayRows, doneTodayRows), dateAiringRows);

        // The rows of all three groups are ordered together by SortComparator in mode 9.
        List sorted = CollectionsKt.sortedWith(combined, new SortComparator(9));

        ArrayList<SeriesEntry> entries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));
        for (Triple triple : (List<Triple>) sorted) {
            entries.add(new SeriesEntry((Series) triple.getSecond(), ((Boolean) triple.getThird()).booleanValue()));
        }

        return entries;
    }

}

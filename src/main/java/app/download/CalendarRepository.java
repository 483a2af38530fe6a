/*
 * Reads the downloaded iCalendar feed from app storage, parses its VEVENT blocks into
 * CalendarEvent objects and caches the list in static fields. refreshFeed uses timestamps in the
 * "calendar_feed" preferences to decide whether to queue a FeedFetchTask on a single-thread
 * executor. loadEvents reparses calendar.ics only when the file's modification time or the
 * remembered feed URL has changed, then returns the events from local midnight today onward.
 * parseIcs unfolds continuation lines, tracks one event at a time between BEGIN and END markers,
 * and drops duplicates by uid and start time. loadEvents reads and replaces the cache while
 * holding the INSTANCE monitor.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import app.downloads.ui.AppHelpers;
import app.tasks.FeedFetchTask;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CalendarRepository {
    public static final CalendarRepository INSTANCE = new CalendarRepository();
    /**
     * Applied to the cleaned summary; when it matches, groups 1, 2 and 3 become the show name, the
     * episode code and the episode title.
     */
    public static final Regex eventPattern;
    /**
     * Result of the last parse, replaced as a whole inside loadEvents; empty until the first load.
     */
    public static List events = CollectionsKt.emptyList();
    /**
     * Modification time of the file the cache was built from; -1 differs from the time of any
     * existing file, so the first loadEvents call always parses.
     */
    public static long lastModified = -1L;
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queued feed fetches run one after another and never overlap.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Feed URL the cache was parsed for; a mismatch with the configured URL also forces a reparse.
     */
    public static String feedUrl = "";

    static {
        eventPattern = new Regex("");
    }

    /**
     * Unescapes the iCalendar escapes for comma, semicolon and backslash, decodes HTML through
     * Html.fromHtml, replaces matches of the compiled pattern with a single space and trims both
     * ends. For example, "Foo\, Bar" becomes "Foo, Bar".
     */
    public static String stripHtml(String raw) {
        String plain = Html.fromHtml(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(raw, "", " ", false), "", " ", false), "\\,", ",", false), "\\;", ";", false), "\\\\", "\\", false), 0).toString();
        Pattern pattern = Pattern.compile("");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        Intrinsics.checkNotNullParameter(plain, "input");
        String collapsed = pattern.matcher(plain).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(collapsed, "replaceAll(...)");
        return StringsKt.trim(collapsed).toString();
    }

    /**
     * Returns events sorted by start time, then by lowercase show name. A start time that cannot
     * be parsed skips only that event instead of failing the whole parse. Empty input splits into
     * one empty line and yields an empty list.
     */
    public static List parseIcs(String text) {
        ArrayList lines = new ArrayList<>();
        // CRLF is replaced first so it becomes one newline instead of two; any lone CR is then
        // turned into a newline too.
        String normalized = StringsKt.replace(text, "\r\n", "\n", false).replace('\r', '\n');
        Intrinsics.checkNotNullExpressionValue(normalized, "replace(...)");
        // Lines starting with a space or tab continue the previous line
        for (String line : (List<String>) StringsKt.split(normalized, new char[]{}, false, 0)) {
            // A continuation with no earlier line is kept as its own line. Only the first
            // character is removed, so "SUMMARY:Long" followed by " er" becomes "SUMMARY:Longer".
            if (!StringsKt.startsWith(line, " ", false) && !StringsKt.startsWith(line, "\t", false) || lines.isEmpty()) {
                lines.add(line);
                continue;
            }
            int lastIndex = CollectionsKt.getLastIndex(lines);
            if (lines.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            Object last = lines.get(CollectionsKt.getLastIndex(lines));
            String rest = line.substring(1);
            Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
            lines.set(lastIndex, last + rest);
        }
        // Default zone for local start times. It is not reset per event, so an X-WR-TIMEZONE
        // header applies only to events that end after the header line.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        ArrayList result = new ArrayList<>();
        // Holds uid plus start-time keys already emitted, so a repeated pair is dropped.
        HashSet seen = new HashSet<>();
        boolean inEvent = false;
        String dtStartLine = "";
        String dtStartValue = "";
        String summary = "";
        String location = "";
        String uid = "";
        for (String line : (ArrayList<String>) lines) {
            Intrinsics.checkNotNull(line);
            if (StringsKt.startsWith(line, "X-WR-TIMEZONE:", false)) {
                timeZone = TimeZone.getTimeZone(StringsKt.trim(StringsKt.substringAfter(line, ':', line)).toString());
                continue;
            }
            // Resets every per-event field so a property missing from this event cannot inherit a
            // value from the previous one.
            if (line.equals("BEGIN:VEVENT")) {
                dtStartLine = "";
                dtStartValue = "";
                summary = "";
                location = "";
                uid = "";
                inEvent = true;
                continue;
            }
            if (line.equals("END:VEVENT")) {
                Intrinsics.checkNotNull(timeZone);
                // Start time in seconds paired with the all-day flag; null when it can't be parsed
                Pair start = null;
                // An empty value leaves start null, which discards the event.
                if (dtStartValue.length() != 0) {
                    // An eight-character value is treated as a date without a time and marks the
                    // event all-day. No zone is set on this formatter, so it parses in the JVM
                    // default zone.
                    if (dtStartValue.length() == 8) {
                        try {
                            Date date = new SimpleDateFormat("", Locale.US).parse(dtStartValue);
                            if (date != null) {
                                start = new Pair(Long.valueOf(date.getTime() / 1000), Boolean.TRUE);
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            // Searches the parts of the property-name text for the first one that
                            // starts with TZID= and takes the text after its equals sign as the
                            // zone id.
                            Iterator iterator = ((Iterable) StringsKt.split(dtStartLine, new char[]{}, false, 0)).iterator();
                            Object param;
                            do {
                                if (!iterator.hasNext()) {
                                    param = null;
                                    break;
                                }
                                param = iterator.next();
                            } while (!StringsKt.startsWith((String) param, "TZID=", false));
                            String tzidParam = (String) param;
                            String tzid;
                            if (tzidParam != null) {
                                tzid = StringsKt.substringAfter(tzidParam, '=', tzidParam);
                            } else {
                                tzid = null;
                            }
                            // When the first branch does not apply, the event's TZID wins over the
                            // calendar-wide zone. TimeZone.getTimeZone falls back to GMT for an id
                            // it does not recognise.
                            TimeZone zone = StringsKt.endsWith(dtStartValue, "", false) ? TimeZone.getTimeZone("UTC")
                                    : tzid != null ? TimeZone.getTimeZone(tzid) : timeZone;
                            DateFormat format = new SimpleDateFormat("", Locale.US);
                            format.setTimeZone(zone);
                            String value;
                            if (StringsKt.endsWith(dtStartValue, "", false)) {
                                value = dtStartValue.substring(0, dtStartValue.length() - "".length());
                                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                            } else {
                                value = dtStartValue;
                            }
                            // A parse failure is caught below and leaves start null, so the event
                            // is skipped.
                            Date date = format.parse(value);
                            if (date != null) {
                                start = new Pair(Long.valueOf(date.getTime() / 1000), Boolean.FALSE);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Events with no usable start or with a blank summary are dropped here.
                if (start != null && !StringsKt.isBlank(summary)) {
                    String show = stripHtml(summary);
                    String network = stripHtml(location);
                    MatchResult match = eventPattern.find(show, 0);
                    Object allDayValue = start.getSecond();
                    Object timeValue = start.getFirst();
                    CalendarEvent event;
                    if (match != null) {
                        // Without a UID, the id is built from the show text and the Pair's string
                        // form so it still varies by start. For example, show "News" at 3600
                        // seconds, not all-day, gives "News(3600, false)".
                        String eventUid = StringsKt.isBlank(uid) ? show + start : uid;
                        long time = ((Number) timeValue).longValue();
                        boolean allDay = (Boolean) allDayValue;
                        String showName = StringsKt.trim((String) match.getGroupValues().get(1)).toString();
                        String code = (String) match.getGroupValues().get(2);
                        Pattern pattern = Pattern.compile("");
                        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                        Intrinsics.checkNotNullParameter(code, "input");
                        Matcher matcher = pattern.matcher(code);
                        Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                        MatchResult codeMatch;
                        // When the code fully matches the second pattern, both captured numbers
                        // are left-padded with zeros to at least two digits, so 1 and 5 become 01
                        // and 05; longer numbers stay unchanged.
                        if (!matcher.matches()) {
                            codeMatch = null;
                        } else {
                            codeMatch = new Regex(pattern).matchEntire(code);
                        }
                        if (codeMatch != null) {
                            code = "" + StringsKt.padStart((String) codeMatch.getGroupValues().get(1), 2, '0') + ""
                                    + StringsKt.padStart((String) codeMatch.getGroupValues().get(2), 2, '0');
                        }
                        String title = StringsKt.trim((String) match.getGroupValues().get(3)).toString();
                        event = new CalendarEvent(eventUid, time, allDay, showName, code, title, network);
                    } else {
                        // When the event pattern does not match, the whole cleaned summary becomes
                        // the show name and the code and title are empty.
                        String eventUid = StringsKt.isBlank(uid) ? show + start : uid;
                        long time = ((Number) timeValue).longValue();
                        boolean allDay = (Boolean) allDayValue;
                        event = new CalendarEvent(eventUid, time, allDay, show, "", "", network);
                    }
                    // HashSet.add returns false for a key it already holds, so only the first of
                    // several duplicates, in file order, is kept.
                    if (seen.add(event.uid + "|" + event.startTime)) {
                        result.add(event);
                    }
                }
                // Lines after END and before the next BEGIN are ignored, because every property
                // branch below requires inEvent.
                inEvent = false;
                continue;
            }
            if (inEvent && StringsKt.startsWith(line, "DTSTART", false)) {
                // The name part keeps parameters such as TZID for the zone lookup; the value is
                // everything after the first colon.
                dtStartLine = StringsKt.substringBefore(line, ':', line);
                dtStartValue = StringsKt.trim(StringsKt.substringAfter(line, ':', line)).toString();
            } else if (inEvent && StringsKt.startsWith(line, "SUMMARY", false)) {
                // The prefix test also accepts SUMMARY with parameters, since only the text after
                // the first colon is kept; stripHtml cleans it later.
                summary = StringsKt.substringAfter(line, ':', line);
            } else if (inEvent && StringsKt.startsWith(line, "LOCATION", false)) {
                location = StringsKt.substringAfter(line, ':', line);
            } else if (inEvent && StringsKt.startsWith(line, "UID:", false)) {
                // UID is recognised only when the colon follows the name directly.
                uid = StringsKt.trim(StringsKt.substringAfter(line, ':', line)).toString();
            }
        }
        // Sorts by start seconds, then by lowercase show name to break ties between events at the
        // same time.
        Function1[] selectors = {EventSelector.START_TIME, EventSelector.LOWER_SHOW_NAME};
        return CollectionsKt.sortedWith(result, ComparisonsKt.compareBy(selectors));
    }

    /**
     * Queues a background fetch only when needed. callback is passed on to FeedFetchTask and never
     * called here, so nothing runs when the fetch is skipped.
     */
    public static void refreshFeed(Context ctx, Function0 callback) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        SharedPreferences sharedPreferences = ctx.getApplicationContext().getSharedPreferences("calendar_feed", 0);
        long now = System.currentTimeMillis();
        // The stored file counts as a cache only if it was downloaded for the URL recorded under
        // url.
        boolean sameUrl = Intrinsics.areEqual(sharedPreferences.getString("url", ""), "https://feeds.example/ics/schedule");
        boolean cached = sameUrl && new File(ctx.getApplicationContext().getFilesDir(), "calendar.ics").exists();
        long sinceFetched = now - sharedPreferences.getLong("", 0L);
        long sinceTried = now - sharedPreferences.getLong("triedAt", 0L);
        // Refetch when the cached feed is missing or older than 12 hours, throttling retries
        if ((!cached || sinceFetched >= 43200000L) && sinceTried >= (cached ? 3600000L : 300000L)) {
            Context applicationContext = ctx.getApplicationContext();
            Intrinsics.checkNotNull(applicationContext);
            // triedAt is written before the task is queued, so a call right after this one is
            // throttled even while the fetch is still running.
            applicationContext.getApplicationContext().getSharedPreferences("calendar_feed", 0).edit().putLong("triedAt", System.currentTimeMillis()).apply();
            EXECUTOR.execute(new FeedFetchTask(applicationContext, 4, callback));
        }
    }

    /**
     * Returns an empty list when calendar.ics is missing or was fetched for another URL. A read or
     * parse error caches an empty list for that file time, and it is not retried until the file
     * changes.
     */
    public static List<CalendarEvent> loadEvents(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        File file = new File(ctx.getApplicationContext().getFilesDir(), "calendar.ics");
        if (file.exists() && Intrinsics.areEqual(ctx.getApplicationContext().getSharedPreferences("calendar_feed", 0)
                .getString("url", ""), "https://feeds.example/ics/schedule")) {
            ArrayList upcoming;
            // Holding the lock makes the check and the replacement of the three cache fields
            // atomic with respect to other callers.
            synchronized (INSTANCE) {
                if (lastModified != file.lastModified() || !Intrinsics.areEqual(feedUrl, "https://feeds.example/ics/schedule")) {
                    List parsed;
                    try {
                        parsed = parseIcs(AppHelpers.readFileText(file));
                    } catch (Exception unused) {
                        parsed = CollectionsKt.emptyList();
                    }
                    events = parsed;
                    lastModified = file.lastModified();
                    feedUrl = "https://feeds.example/ics/schedule";
                }
                // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so
                // this gives local midnight today; dividing by 1000 matches the seconds in
                // startTime.
                Calendar calendar = Calendar.getInstance();
                calendar.set(11, 0);
                calendar.set(12, 0);
                calendar.set(13, 0);
                calendar.set(14, 0);
                long todayStart = calendar.getTimeInMillis() / 1000;
                upcoming = new ArrayList<>();
                for (Object event : (Iterable) events) {
                    // Events that started earlier today are still returned. The cache is already
                    // sorted, so the filtered list stays in time order.
                    if (((CalendarEvent) event).startTime >= todayStart) {
                        upcoming.add(event);
                    }
                }
            }
            return upcoming;
        }
        return CollectionsKt.emptyList();
    }
}

package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.google.android.gms.internal.measurement.P1_2;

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
    public static final a2.j_2 eventPattern;
    public static List events = P1.o_2.i;
    public static long lastModified = -1L;
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static String feedUrl = "";

    static {
        eventPattern = new a2.j_2("");
    }

    public static String stripHtml(String str) {
        String string = Html.fromHtml(g2.n_2.d0(g2.n_2.d0(g2.n_2.d0(g2.n_2.d0(g2.n_2.d0(str, "", " "), "", " "), "\\,", ","), "\\;", ";"), "\\\\", "\\"), 0).toString();
        Pattern patternCompile = Pattern.compile("");
        Intrinsics.checkNotNullExpressionValue(patternCompile, "compile(...)");
        Intrinsics.checkNotNullParameter(string, "input");
        String strReplaceAll = patternCompile.matcher(string).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(strReplaceAll, "replaceAll(...)");
        return g2.n_2.m0(strReplaceAll).toString();
    }

    public static List parseIcs(String text) {
        ArrayList lines = new ArrayList<>();
        String normalized = g2.n_2.d0(text, "\r\n", "\n").replace('\r', '\n');
        Intrinsics.checkNotNullExpressionValue(normalized, "replace(...)");
        // Lines starting with a space or tab continue the previous line
        for (String line : (List<String>) g2.n_2.e0(normalized, new char[]{})) {
            if (!g2.n_2.f0(line, " ") && !g2.n_2.f0(line, "\t") || lines.isEmpty()) {
                lines.add(line);
                continue;
            }
            int lastIndex = P1.h_2.R(lines);
            if (lines.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            Object last = lines.get(P1.h_2.R(lines));
            String rest = line.substring(1);
            Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
            lines.set(lastIndex, last + rest);
        }
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        ArrayList result = new ArrayList<>();
        HashSet seen = new HashSet<>();
        boolean inEvent = false;
        String dtStartLine = "";
        String dtStartValue = "";
        String summary = "";
        String location = "";
        String uid = "";
        for (String line : (ArrayList<String>) lines) {
            Intrinsics.checkNotNull(line);
            if (g2.n_2.f0(line, "X-WR-TIMEZONE:")) {
                timeZone = TimeZone.getTimeZone(g2.n_2.m0(g2.n_2.g0(':', line, line)).toString());
                continue;
            }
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
                O1.d_2 start = null;
                if (dtStartValue.length() != 0) {
                    if (dtStartValue.length() == 8) {
                        try {
                            Date date = new SimpleDateFormat("", Locale.US).parse(dtStartValue);
                            if (date != null) {
                                start = new O1.d_2(Long.valueOf(date.getTime() / 1000), Boolean.TRUE);
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            Iterator iterator = ((Iterable) g2.n_2.e0(dtStartLine, new char[]{})).iterator();
                            Object param;
                            do {
                                if (!iterator.hasNext()) {
                                    param = null;
                                    break;
                                }
                                param = iterator.next();
                            } while (!g2.n_2.f0((String) param, "TZID="));
                            String tzidParam = (String) param;
                            String tzid;
                            if (tzidParam != null) {
                                tzid = g2.n_2.g0('=', tzidParam, tzidParam);
                            } else {
                                tzid = null;
                            }
                            TimeZone zone = g2.n_2.S(dtStartValue, "", false) ? TimeZone.getTimeZone("UTC")
                                    : tzid != null ? TimeZone.getTimeZone(tzid) : timeZone;
                            DateFormat format = new SimpleDateFormat("", Locale.US);
                            format.setTimeZone(zone);
                            String value;
                            if (g2.n_2.S(dtStartValue, "", false)) {
                                value = dtStartValue.substring(0, dtStartValue.length() - "".length());
                                Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                            } else {
                                value = dtStartValue;
                            }
                            Date date = format.parse(value);
                            if (date != null) {
                                start = new O1.d_2(Long.valueOf(date.getTime() / 1000), Boolean.FALSE);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (start != null && !g2.n_2.Y(summary)) {
                    String show = stripHtml(summary);
                    String network = stripHtml(location);
                    P1_2 match = a2.j_2.a(eventPattern, show);
                    Object allDayValue = start.j;
                    Object timeValue = start.i;
                    CalendarEvent event;
                    if (match != null) {
                        String eventUid = g2.n_2.Y(uid) ? show + start : uid;
                        long time = ((Number) timeValue).longValue();
                        boolean allDay = (Boolean) allDayValue;
                        String showName = g2.n_2.m0((String) ((g2.d_2) match.t()).get(1)).toString();
                        String code = (String) ((g2.d_2) match.t()).get(2);
                        Pattern pattern = Pattern.compile("");
                        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                        Intrinsics.checkNotNullParameter(code, "input");
                        Matcher matcher = pattern.matcher(code);
                        Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                        P1_2 codeMatch;
                        if (!matcher.matches()) {
                            codeMatch = null;
                        } else {
                            codeMatch = new P1_2(matcher, code);
                        }
                        if (codeMatch != null) {
                            code = "" + g2.n_2.a0((String) ((g2.d_2) codeMatch.t()).get(1)) + ""
                                    + g2.n_2.a0((String) ((g2.d_2) codeMatch.t()).get(2));
                        }
                        String title = g2.n_2.m0((String) ((g2.d_2) match.t()).get(3)).toString();
                        event = new CalendarEvent(eventUid, time, allDay, showName, code, title, network);
                    } else {
                        String eventUid = g2.n_2.Y(uid) ? show + start : uid;
                        long time = ((Number) timeValue).longValue();
                        boolean allDay = (Boolean) allDayValue;
                        event = new CalendarEvent(eventUid, time, allDay, show, "", "", network);
                    }
                    if (seen.add(event.uid + "|" + event.startTime)) {
                        result.add(event);
                    }
                }
                inEvent = false;
                continue;
            }
            if (inEvent && g2.n_2.f0(line, "DTSTART")) {
                dtStartLine = g2.n_2.i0(line, ':');
                dtStartValue = g2.n_2.m0(g2.n_2.g0(':', line, line)).toString();
            } else if (inEvent && g2.n_2.f0(line, "SUMMARY")) {
                summary = g2.n_2.g0(':', line, line);
            } else if (inEvent && g2.n_2.f0(line, "LOCATION")) {
                location = g2.n_2.g0(':', line, line);
            } else if (inEvent && g2.n_2.f0(line, "UID:")) {
                uid = g2.n_2.m0(g2.n_2.g0(':', line, line)).toString();
            }
        }
        Function1[] selectors = {EventSelector.START_TIME, EventSelector.LOWER_SHOW_NAME};
        return P1.g_2.a0(result, new Q1.a_2(selectors));
    }

    public static void refreshFeed(Context ctx, Z1.a_2 callback) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        SharedPreferences sharedPreferences = ctx.getApplicationContext().getSharedPreferences("calendar_feed", 0);
        long currentTimeMillis = System.currentTimeMillis();
        boolean sameUrl = Intrinsics.areEqual(sharedPreferences.getString("url", ""), "https://feeds.example/ics/schedule");
        boolean cached = sameUrl && new File(ctx.getApplicationContext().getFilesDir(), "calendar.ics").exists();
        long sinceFetched = currentTimeMillis - sharedPreferences.getLong("", 0L);
        long sinceTried = currentTimeMillis - sharedPreferences.getLong("triedAt", 0L);
        // Refetch when the cached feed is missing or older than 12 hours, throttling retries
        if ((!cached || sinceFetched >= 43200000L) && sinceTried >= (cached ? 3600000L : 300000L)) {
            Context applicationContext = ctx.getApplicationContext();
            Intrinsics.checkNotNull(applicationContext);
            applicationContext.getApplicationContext().getSharedPreferences("calendar_feed", 0).edit().putLong("triedAt", System.currentTimeMillis()).apply();
            EXECUTOR.execute(new FeedFetchTask(applicationContext, 4, callback));
        }
    }

    public final List loadEvents(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        File file = new File(ctx.getApplicationContext().getFilesDir(), "calendar.ics");
        if (file.exists() && Intrinsics.areEqual(ctx.getApplicationContext().getSharedPreferences("calendar_feed", 0)
                .getString("url", ""), "https://feeds.example/ics/schedule")) {
            ArrayList arrayList2;
            synchronized (this) {
                if (lastModified != file.lastModified() || !Intrinsics.areEqual(feedUrl, "https://feeds.example/ics/schedule")) {
                    List arrayList;
                    try {
                        arrayList = parseIcs(AppHelpers.readText(file));
                    } catch (Exception unused) {
                        arrayList = P1.o_2.i;
                    }
                    events = arrayList;
                    lastModified = file.lastModified();
                    feedUrl = "https://feeds.example/ics/schedule";
                }
                Calendar calendar = Calendar.getInstance();
                calendar.set(11, 0);
                calendar.set(12, 0);
                calendar.set(13, 0);
                calendar.set(14, 0);
                long timeInMillis = calendar.getTimeInMillis() / 1000;
                arrayList2 = new ArrayList<>();
                for (Object obj : (Iterable) events) {
                    if (((CalendarEvent) obj).startTime >= timeInMillis) {
                        arrayList2.add(obj);
                    }
                }
            }
            return arrayList2;
        }
        return P1.o_2.i;
    }
}

/*
 * Covers CalendarRepository's feed fetch and its cached load, as well as MainActivity's calendar
 * page, setting the repository's static cache fields directly. cache() seeds the repository as if
 * the feed file had already been parsed, so the page tests need no fetch. The fetch tests run
 * refreshFeed on the repository's EXECUTOR and wait for it to finish. The page tests build
 * MainActivity, open the calendar and idle the main looper until the page has filled in. They then
 * drive the tabs, the search, show taps and the day strip, and count the rows left visible.
 */
package com.obsatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.download.CalendarEvent;
import app.download.CalendarPage;
import app.download.CalendarRepository;
import app.download.DayGroup;
import kotlin.Unit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The calendar feed (fetch, load) and the calendar page, through CalendarRepository and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private static final String FEED = "https://feeds.example/ics/schedule";
    private Context ctx;

    @Before
    public void setUp() {
        // Started before each test; the fetch tests expect the fetched feed to equal
        // stubs/standin/data/schedule.ics byte for byte.
        StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // Resets the repository's static cache, which otherwise carries over from one test to the
        // next.
        CalendarRepository.events = Arrays.asList();
        CalendarRepository.lastModified = -1L;
        CalendarRepository.feedUrl = "";
    }

    private static void drainFetches() throws Exception {
        // Waits up to 30 seconds for fetches queued on the repository's executor, then idles the
        // main looper so callbacks posted there run.
        CalendarRepository.EXECUTOR.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File feedFile() {
        return new File(ctx.getFilesDir(), "calendar.ics");
    }

    /** Puts events into the repository's cache, kept while the cached feed file is unchanged. */
    private void cache(CalendarEvent... events) throws Exception {
        // Only the file's modification time matters to the cache; the content is parsed only after
        // that time changes.
        Files.write(feedFile().toPath(), "BEGIN:VCALENDAR".getBytes(StandardCharsets.UTF_8));
        // triedAt keeps refreshFeed from replacing the file during the test
        ctx.getSharedPreferences("calendar_feed", 0).edit().putString("url", FEED)
                .putLong("triedAt", System.currentTimeMillis()).commit();
        // These three fields match the file and the stored url, so loadEvents returns the seeded
        // events without reading the file.
        CalendarRepository.events = Arrays.asList(events);
        CalendarRepository.lastModified = feedFile().lastModified();
        CalendarRepository.feedUrl = FEED;
    }

    private static long at(int days, int hour) {
        // Local time counted in days from today, at the given hour with minute and second zeroed,
        // so at(1, 20) is tomorrow at 20:00; the division drops the milliseconds and gives epoch
        // seconds.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static CalendarEvent event(String uid, long start, String show, String code, String network) {
        // The third and sixth constructor arguments are fixed at false and empty.
        return new CalendarEvent(uid, start, false, show, code, "", network);
    }

    private static void awaitReload(MainActivity ma, TextView empty) throws Exception {
        CalendarPage page = ma.calendarPage;
        // Up to 200 rounds of 50 ms looper time plus a 10 ms sleep, which lets background loading
        // hand its results to the main thread.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Done once the page shows days or the empty text and no groups are still pending.
            if ((!page.dayGroups.isEmpty() || empty.getVisibility() == View.VISIBLE) && page.pendingGroups.isEmpty()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("calendar page did not reload");
    }

    private static String text(MainActivity ma, int id) {
        return ((TextView) ma.findViewById(id)).getText().toString();
    }

    private static int visibleRows(CalendarPage page) {
        int n = 0;
        for (DayGroup day : page.dayGroups) {
            for (kotlin.Pair<CalendarEvent, View> row : day.rows) {
                // Filters hide rows rather than remove them, so counting the visible rows measures
                // what a filter left.
                if (row.getSecond().getVisibility() == View.VISIBLE) n++;
            }
        }
        return n;
    }

    @Test
    public void fetchCachesTheFeedAndCallsBack() throws Exception {
        int[] calls = {0};
        // No feed is fetched within five minutes of an attempt.
        ctx.getSharedPreferences("calendar_feed", 0).edit().putLong("triedAt", System.currentTimeMillis()).commit();
        CalendarRepository.refreshFeed(ctx, () -> { calls[0]++; return Unit.INSTANCE; });
        drainFetches();
        // triedAt set to now blocked the fetch, so no file was written.
        assertFalse(feedFile().exists());

        ctx.getSharedPreferences("calendar_feed", 0).edit().putLong("triedAt", 0L).commit();
        CalendarRepository.refreshFeed(ctx, () -> { calls[0]++; return Unit.INSTANCE; });
        drainFetches();
        // The second call fetched the feed and called back once.
        assertEquals(1, calls[0]);
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin/data/schedule.ics").toPath()),
                Files.readAllBytes(feedFile().toPath()));
        assertEquals(FEED, ctx.getSharedPreferences("calendar_feed", 0).getString("url", ""));

        // A fresh feed is not fetched again within 12 hours, however long ago the last attempt.
        Files.write(feedFile().toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        ctx.getSharedPreferences("calendar_feed", 0).edit().putLong("triedAt", 0L).commit();
        CalendarRepository.refreshFeed(ctx, () -> { calls[0]++; return Unit.INSTANCE; });
        drainFetches();
        // The count stays at 1: no fetch ran, and the file kept its content.
        assertEquals(1, calls[0]);
        assertEquals("kept", new String(Files.readAllBytes(feedFile().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void loadKeepsTodaysAndLaterEventsOfTheCachedFeed() throws Exception {
        CalendarEvent past = event("p", at(-1, 20), "Past", "", "");
        CalendarEvent soon = event("s", at(1, 20), "Soon", "", "");
        cache(past, soon);
        // past (yesterday) is dropped, and soon (tomorrow) is kept.
        assertEquals(Arrays.asList(soon), CalendarRepository.loadEvents(ctx));

        // A feed cached for another URL is ignored.
        ctx.getSharedPreferences("calendar_feed", 0).edit().putString("url", "https://other.example/").commit();
        assertTrue(CalendarRepository.loadEvents(ctx).isEmpty());

        // A changed file is parsed again and replaces the cached events.
        ctx.getSharedPreferences("calendar_feed", 0).edit().putString("url", FEED).commit();
        // Moving the file's time 5 seconds later makes the cached events stale.
        assertTrue(feedFile().setLastModified(feedFile().lastModified() + 5000));
        List<CalendarEvent> loaded = CalendarRepository.loadEvents(ctx);
        // The file holds only BEGIN:VCALENDAR, so parsing it again drops soon, and lastModified
        // follows the file.
        assertFalse(loaded.contains(soon));
        assertEquals(feedFile().lastModified(), CalendarRepository.lastModified);
    }

    @Test
    public void pageShowsDaysTabsSearchAndShowFilter() throws Exception {
        CalendarEvent alpha = event("a1", at(1, 20), "Alpha Show", "S01E01", "Netflix");
        CalendarEvent beta = event("b1", at(1, 21), "Beta Show", "S03E01", "HBO");
        CalendarEvent gamma = new CalendarEvent("g", at(2, 0), true, "Gamma Special", "", "", "");
        CalendarEvent alpha2 = event("a2", at(40, 20), "Alpha Show", "S01E02", "Netflix");
        // Days +1 (alpha, beta), +2 (gamma) and +40 (alpha2) give the three day groups asserted
        // below.
        cache(alpha, beta, gamma, alpha2);
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        ma.openCalendar(true);
        awaitReload(ma, ma.findViewById(R.id.calendar_empty_text));
        CalendarPage page = ma.calendarPage;
        assertTrue(page.isShown());
        assertTrue(ma.isCalendarShowing());
        // The search field tells what it is for on the dark page.
        assertEquals(ma.getString(R.string.calendar_search_hint), page.searchInput.getHint().toString());

        // Three days, counts per tab: series premieres, season premieres, all.
        assertEquals(3, page.dayGroups.size());
        // Only alpha's S01E01 counts as a series premiere and only beta's S03E01 as a season
        // premiere, while all four events count under all.
        assertEquals("1", text(ma, R.id.calendar_tab_series_count));
        assertEquals("1", text(ma, R.id.calendar_tab_season_count));
        assertEquals("4", text(ma, R.id.calendar_tab_all_count));
        // Day +1 holds two episodes, so it gets the plural label with 2.
        assertEquals(ma.getString(R.string.calendar_episodes_plural, 2), page.dayGroups.get(0).label.getText().toString());
        View betaRow = page.dayGroups.get(0).rows.get(1).getSecond();
        // Beta's last episode is more than 30 days before the newest one: finale marker.
        assertEquals(View.VISIBLE, betaRow.findViewById(R.id.calendar_episode_finale).getVisibility());
        // Group 2 is day +40, whose only row is alpha2, and alpha2 has no finale marker.
        assertEquals(View.GONE, page.dayGroups.get(2).rows.get(0).getSecond().findViewById(R.id.calendar_episode_finale).getVisibility());

        // Season-premiere tab, and off again.
        ma.findViewById(R.id.calendar_tab_season).performClick();
        // Only beta's season premiere stays visible.
        assertEquals(1, visibleRows(page));
        assertEquals(View.VISIBLE, betaRow.getVisibility());
        ma.findViewById(R.id.calendar_tab_season).performClick();
        assertEquals(4, visibleRows(page));

        // Search by network; the clear button empties it.
        page.searchInput.setText("netflix");
        // netflix matches alpha and alpha2 by network with case ignored; gamma's day has no match,
        // so the whole day is hidden.
        assertEquals(2, visibleRows(page));
        assertEquals(View.GONE, page.dayGroups.get(1).dayView.getVisibility());
        assertEquals(View.VISIBLE, page.clearButton.getVisibility());
        page.clearButton.performClick();
        assertEquals("", page.searchInput.getText().toString());
        assertEquals(4, visibleRows(page));

        // Tapping a show filters to it through the search box; tapping it again clears it.
        View alphaCard = page.dayGroups.get(0).rows.get(0).getSecond().findViewById(R.id.calendar_episode_card);
        // Tapping alpha's card puts the show name into the search box, which leaves alpha and
        // alpha2.
        alphaCard.performClick();
        assertEquals("Alpha Show", page.searchInput.getText().toString());
        assertEquals(2, visibleRows(page));
        alphaCard.performClick();
        assertEquals(4, visibleRows(page));

        // Nothing matches: the no-match text replaces the list.
        page.searchInput.setText("zzz");
        assertEquals(ma.getString(R.string.calendar_no_match), text(ma, R.id.calendar_empty_text));
        // The list is hidden so that only the no-match text shows.
        assertEquals(View.GONE, page.scrollView.getVisibility());
    }

    @Test
    public void dayStripScrubsToTheTouchedDay() throws Exception {
        cache(event("a1", at(1, 20), "Alpha Show", "S01E01", ""), event("g", at(3, 20), "Gamma", "", ""));
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        ma.openCalendar(true);
        CalendarPage page = ma.calendarPage;
        awaitReload(ma, ma.findViewById(R.id.calendar_empty_text));
        View strip = ma.findViewById(R.id.calendar_day_strip);
        assertEquals(30, page.dayLabels.size());
        // 3.5/30 of the height falls in the middle of the fourth of 30 equal slots, so index 3 is
        // expected.
        float y = strip.getHeight() * 3.5f / 30;
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, y, 0));
        assertEquals(3, page.selectedDayIndex);
        // The selected label's text colour becomes the value asserted here.
        assertEquals(0xFFFF7A00, page.dayLabels.get(3).getCurrentTextColor());
        // The touch pushes ignoreScrollUntil past the touch time.
        assertTrue(page.ignoreScrollUntil > now);
    }

    @Test
    public void calendarNavFetchesTheFeedAndShowsTheEmptyText() throws Exception {
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.ViewGroup nav = ma.findViewById(R.id.main_nav);
        // The third item of the main nav opens the calendar and starts a fetch.
        nav.getChildAt(2).performClick();
        drainFetches();
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin/data/schedule.ics").toPath()),
                Files.readAllBytes(feedFile().toPath()));
        // The parser's blank literals keep no event of the fetched feed.
        TextView empty = ma.findViewById(R.id.calendar_empty_text);
        awaitReload(ma, empty);
        assertEquals(ma.getString(R.string.calendar_empty), empty.getText().toString());
        assertEquals(View.GONE, ma.calendarPage.scrollView.getVisibility());
        // The empty result also shows in the all tab, whose count is 0.
        assertEquals("0", text(ma, R.id.calendar_tab_all_count));
    }
}

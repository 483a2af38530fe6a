/*
 * Drives the two home-screen widgets, My Series and Calendar, under Robolectric. Their list
 * factories build header and item rows from bookmarked series and calendar events; the calendar
 * provider draws a week strip and scrolls its list on a day tap; a tick broadcast redraws both,
 * syncs series and schedules the next tick through AlarmManager. The WidgetHost shadow applies
 * partial updates and records data-changed calls, so tests can read the live widget views and the
 * order of redraws. setUp marks the feed as fetched and the series as synced, and puts events
 * straight into CalendarRepository's static fields, so no widget downloads unless a test clears
 * that state.
 */
package com.obsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.download.MySeriesWidgetFactory;
import app.download.CalendarWidgetFactory;
import app.download.BookmarkStore;
import app.download.CalendarEvent;
import app.download.CalendarRepository;
import app.download.DayHeader;
import app.download.EventItem;
import app.download.SeriesItem;
import app.download.Series;
import app.download.TitleItem;
import app.widgets.WidgetRefresher;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.WidgetHost.class)
public class WidgetsTest {
    /**
     * Written both to the calendar_feed preferences and to CalendarRepository.feedUrl, so the two
     * agree.
     */
    private static final String FEED = "https://feeds.example/ics/schedule";
    /**
     * One day in seconds; times in these tests are epoch seconds, matching now below.
     */
    private static final long DAY = 86400L;
    private static final int SERIES_LIST = R.id.widget_my_series_list;

    /** The home screen's part that Robolectric leaves out: partial updates and list redraws reach the widget's view. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Static because Robolectric creates the shadow itself; each entry reads "viewId:[widget
         * ids]", in call order.
         */
        static final List<String> redrawn = new ArrayList<>();

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Applies the partial RemoteViews onto the view the shadow already holds for that
            // widget, so a tick's changes, such as new week-strip dots, show up in views the test
            // fetched earlier.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            redrawn.add(viewId + ":" + Arrays.toString(appWidgetIds));
        }
    }

    /**
     * Epoch seconds, the same unit as Series next dates and event starts.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis() / 1000;
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() throws Exception {
        // The static list outlives each test, so it is emptied first.
        WidgetHost.redrawn.clear();
        host = shadowOf(AppWidgetManager.getInstance(ctx));
        // The feed counts as fetched just now and the series as synced, so no widget starts a download.
        ctx.getSharedPreferences("calendar_feed", 0).edit().putString("url", FEED)
                .putLong("", System.currentTimeMillis()).putLong("triedAt", System.currentTimeMillis()).apply();
        // Counts the series as just synced, so no widget starts a sync; the tick test resets this
        // to 0 to force one.
        ctx.getSharedPreferences("settings", 0).edit().putLong("last_series_sync", System.currentTimeMillis()).apply();
        // With no arguments this leaves the repository empty, so each test starts from a blank
        // calendar.
        putEvents();
    }

    /**
     * Local midnight today, in seconds; tests add 43200 (12 h) to land events at noon, away from
     * day boundaries.
     */
    private static long midnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Events differ only in uid, start, all-day flag and show; episode, title and network are
     * fixed.
     */
    private static CalendarEvent event(String uid, long start, boolean allDay, String show) {
        return new CalendarEvent(uid, start, allDay, show, "S01E02", "Title", "Netflix");
    }

    /** Events as the repository holds them once a feed is parsed (the feed's blank patterns parse none). */
    private void putEvents(CalendarEvent... events) throws Exception {
        File file = new File(ctx.getFilesDir(), "calendar.ics");
        Files.write(file.toPath(), "BEGIN:VCALENDAR\nEND:VCALENDAR\n".getBytes());
        // A fresh list, since the tests hand in arrays and Arrays.asList gives a fixed-size view.
        CalendarRepository.events = new ArrayList<>(Arrays.asList(events));
        // The repository's timestamp is taken from the file just written, so the two match.
        CalendarRepository.lastModified = file.lastModified();
        CalendarRepository.feedUrl = FEED;
    }

    private void store(Series... series) {
        new BookmarkStore(ctx).save(new ArrayList<>(Arrays.asList(series)));
    }

    private static Series series(int id, String title, String image, long next) {
        // next is an epoch-second date of the next episode; 0 puts the series under the
        // unknown-date heading, as series 3 below shows.
        return new Series(id, title, "https://www.showsite.example/tv/" + id, image, next, "", "", "S01E02", "S01E02", 0L);
    }

    private View row(RemoteViews views) {
        // Inflates RemoteViews into a throwaway parent so visibility and drawables can be
        // inspected.
        return views.apply(ctx, new FrameLayout(ctx));
    }

    private static Bitmap bitmap(View row, int id) {
        // Several labels are drawn as bitmaps in ImageViews, so tests read the bitmap instead of
        // text.
        return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mySeriesListShowsTodayUpcomingAndUndatedFavouritesWithPosters() {
        // Serves the poster image of series 2.
        StandInServer.start();
        // Series 1 aired a second ago (today), series 2 is three days out with a poster, series 3
        // has no date.
        store(series(1, "Airing Show", "", now - 1),
                series(2, "Later Show", "https://www.showsite.example/images/posters/101.jpg", now + 3 * DAY),
                series(3, "Dateless Show", "", 0L));
        MySeriesWidgetFactory factory = new MySeriesWidgetFactory(ctx, 5);
        factory.onCreate();
        factory.onDataSetChanged();

        // Six rows: highlighted today header, series 1, plain upcoming header, series 2,
        // unknown-date header, series 3.
        assertEquals(6, factory.getCount());
        assertTrue(((TitleItem) factory.items.get(0)).highlighted);
        assertEquals(1, ((SeriesItem) factory.items.get(1)).series.id);
        assertFalse(((TitleItem) factory.items.get(2)).highlighted);
        assertEquals(2, ((SeriesItem) factory.items.get(3)).series.id);
        assertEquals(ctx.getString(R.string.label_unknown_date), ((TitleItem) factory.items.get(4)).title);
        assertEquals(3, ((SeriesItem) factory.items.get(5)).series.id);
        // Header rows report id -1; series rows report the series id.
        assertEquals(-1L, factory.getItemId(0));
        assertEquals(2L, factory.getItemId(3));

        // Converts the dp limit to pixels; the +2 allows rounding when the title bitmap is sized.
        float density = ctx.getResources().getDisplayMetrics().density;
        View header = row(factory.getViewAt(0));
        assertEquals(View.VISIBLE, header.findViewById(R.id.widget_series_header).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.widget_series_content).getVisibility());
        // the header line is cut to the widget's width less 50 dp (250 dp when the host reports none)
        assertTrue(bitmap(header, R.id.widget_series_header_title).getWidth() <= 200 * density + 2);

        View later = row(factory.getViewAt(3));
        assertEquals(View.VISIBLE, later.findViewById(R.id.widget_series_content).getVisibility());
        assertEquals(View.GONE, later.findViewById(R.id.widget_series_poster_check).getVisibility());
        assertEquals(View.VISIBLE, later.findViewById(R.id.widget_series_status).getVisibility());
        // The poster is scaled to no more than 120 px wide.
        assertTrue(bitmap(later, R.id.widget_series_poster).getWidth() <= 120);
    }

    @Test
    public void calendarListGroupsEventsByDayAndMarksPassedAndFinaleEvents() throws Exception {
        // Alpha starts at midnight today, Beta is all-day today, and Beta airs again 40 days later
        // at noon.
        long today = midnight();
        putEvents(event("a", today, false, "Alpha Show"), event("b", today, true, "Beta Show"),
                event("c", today + 40 * DAY + 43200, false, "Beta Show"));
        CalendarWidgetFactory factory = new CalendarWidgetFactory(ctx, 7);
        factory.onDataSetChanged();

        // Five rows: today's header counting 2, Alpha, Beta all-day, the header of the day 40 days
        // on, Beta.
        assertEquals(5, factory.getCount());
        DayHeader first = (DayHeader) factory.items.get(0);
        assertTrue(first.today);
        assertEquals(2, first.count);
        EventItem alpha = (EventItem) factory.items.get(1);
        // Alpha's midnight start is already behind now, while an all-day event today is not marked
        // passed.
        assertTrue(alpha.passed);
        // Alpha's last event lies 30 days or more before the newest event: its finale marker shows
        assertTrue(alpha.finale);
        EventItem allDay = (EventItem) factory.items.get(2);
        assertFalse(allDay.passed);
        // Beta's last event is the newest one itself, 40 days out, so neither Beta row shows the
        // finale marker.
        assertFalse(allDay.finale);
        assertFalse(((DayHeader) factory.items.get(3)).today);
        assertFalse(((EventItem) factory.items.get(4)).finale);

        View header = row(factory.getViewAt(0));
        assertEquals(View.VISIBLE, header.findViewById(R.id.layoutHeaderContainer).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.layoutEventContainer).getVisibility());
        View event = row(factory.getViewAt(1));
        assertEquals(View.VISIBLE, event.findViewById(R.id.layoutFinaleIndicator).getVisibility());
        assertNotNull(bitmap(event, R.id.txtEventName));
        assertEquals(View.GONE, row(factory.getViewAt(4)).findViewById(R.id.layoutFinaleIndicator).getVisibility());
    }

    @Test
    public void weekStripCountsEventsPerDayAndDayTapScrollsTheListToThatDay() throws Exception {
        // Noon today; two events today, one two days on and five three days on.
        long noon = midnight() + 43200;
        putEvents(event("a", noon, false, "Alpha"), event("b", noon, false, "Beta"),
                event("c", noon + 2 * DAY, false, "Gamma"), event("d", noon + 3 * DAY, false, "Delta"),
                event("e", noon + 3 * DAY, false, "Eta"), event("f", noon + 3 * DAY, false, "Iota"),
                event("g", noon + 3 * DAY, false, "Kappa"), event("h", noon + 3 * DAY, false, "Mu"));
        // Creating the widget runs the provider, so the returned view already holds the week
        // strip.
        int id = host.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
        View widget = host.getViewFor(id);
        int[] dots = CalendarWidgetProvider.dayDotIds;
        // One dot per event, separated by spaces, and a single space for a day with none; day 3's
        // five events show four dots.
        assertEquals("● ●", ((TextView) widget.findViewById(dots[0])).getText().toString());
        assertEquals(" ", ((TextView) widget.findViewById(dots[1])).getText().toString());
        assertEquals("● ● ● ●", ((TextView) widget.findViewById(dots[3])).getText().toString());
        assertNotNull(bitmap(widget, CalendarWidgetProvider.dayNumberIds[0]));

        // rows: today at 0 (header + 2), day 2 at 3 (header + 1), day 3 at 5 (header + 5), last row 10
        ctx.sendBroadcast(new Intent(ctx, CalendarWidgetProvider.class).setAction("com.obsatra.app.CALENDAR_DAY")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("day_offset", 2));
        idle();
        ListView list = widget.findViewById(R.id.widget_list);
        // The tap scrolls in two steps: first to the last row, 10, then after the 600 ms idle to
        // row 3, day 2's header.
        assertEquals(10, shadowOf(list).getSmoothScrolledPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(3, shadowOf(list).getSmoothScrolledPosition());
    }

    @Test
    public void tickRedrawsBothWidgetsSyncsAndSchedulesTheNextTick() throws Exception {
        // Answers the series sync that the tick triggers.
        StandInServer.start();
        // The sync is expected to replace "Old Title" with the title StandInServer returns for id
        // 101.
        store(series(101, "Old Title", "", 0L));
        int mine = host.createWidget(MySeriesWidgetProvider.class, R.layout.widget_my_series);
        int cal = host.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar);
        // Tomorrow's dot is empty while the calendar holds nothing.
        TextView tomorrow = host.getViewFor(cal).findViewById(CalendarWidgetProvider.dayDotIds[1]);
        assertEquals(" ", tomorrow.getText().toString());
        // Added after the widget exists, so only the tick's redraw can show tomorrow's dot.
        putEvents(event("a", midnight() + DAY + 43200, false, "Alpha"));
        // Makes the series sync due, so the tick starts one.
        ctx.getSharedPreferences("settings", 0).edit().putLong("last_series_sync", 0L).apply();
        WidgetHost.redrawn.clear();
        AlarmManager alarms = ctx.getSystemService(AlarmManager.class);
        // Cancels the alarm set when the widgets were created, so the alarm read at the end is the
        // one the tick scheduled.
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);

        ctx.sendBroadcast(new Intent(ctx, WidgetTickReceiver.class).setAction(WidgetRefresher.ACTION_TICK));
        idle();
        assertEquals("●", tomorrow.getText().toString());
        String myList = SERIES_LIST + ":[" + mine + "]";
        // The tick's first redraw is the My Series list for that one widget.
        assertEquals(myList, WidgetHost.redrawn.get(0));
        // the series sync answers from the stand-in server, then the My Series widgets are redrawn again
        for (int i = 0; i < 100 && WidgetHost.redrawn.lastIndexOf(myList) < 1; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("Alpha Show", new BookmarkStore(ctx).getAll().get(0).title);
        assertTrue(WidgetHost.redrawn.lastIndexOf(myList) > 0);

        ShadowAlarmManager.ScheduledAlarm tick = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(tick);
        assertEquals(WidgetRefresher.ACTION_TICK, shadowOf(tick.operation).getSavedIntent().getAction());
        // The next tick is due in the future and no later than one INTERVAL_MS.
        long in = tick.triggerAtTime - System.currentTimeMillis();
        assertTrue(in > 0 && in <= WidgetRefresher.INTERVAL_MS);
    }

    @Test
    public void tickRunsOnlyWhileAWidgetRemains() {
        AlarmManager alarms = ctx.getSystemService(AlarmManager.class);
        store(series(1, "Alpha", "", 0L));
        // Bookmarks alone schedule no tick while no widget exists.
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());

        int id = host.createWidget(MySeriesWidgetProvider.class, R.layout.widget_my_series);
        assertNotNull(bitmap(host.getViewFor(id), R.id.widget_my_series_empty));
        // Placing the first widget starts the tick.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // removing the last calendar widget leaves the tick of the My Series widget running
        new CalendarWidgetProvider().onDisabled(ctx);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}

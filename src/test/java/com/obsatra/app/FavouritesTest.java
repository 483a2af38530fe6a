/*
 * Robolectric tests of the favourites features of MainActivity. A page script's answer, handed to
 * WebMessageCallback, sets currentSeries and updates the matching stored series. The star button
 * adds or removes entries in BookmarkStore and subscribes or unsubscribes FirebaseMessaging
 * topics. The favourites panel lists, filters, opens and removes entries, and SeriesSyncHelper
 * merges site data into the store. Each test seeds the store before launching, so the activity
 * starts from that saved list. Background work is awaited through an empty task on the helper's
 * executor, followed by a main looper idle.
 */
package com.obsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.download.BookmarkStore;
import app.download.FavoriteUiHandler;
import app.download.MainClickListener;
import app.download.Series;
import app.download.SeriesSyncHelper;
import app.download.SortMenuListener;
import app.download.WebClient;
import app.download.WebMessageCallback;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private static final String PAGE = "https://www.showsite.example/tv/101-alpha-show";

    /**
     * Series URLs are built from the id; only title, last and seen vary between tests, and the
     * remaining fields stay zero or empty.
     */
    private static Series series(int id, String title, String last, String seen) {
        return new Series(id, title, "https://www.showsite.example/tv/" + id, "", 0L, "", "", last, seen, 0L);
    }

    /**
     * Saving the full list replaces what the store held before.
     */
    private static BookmarkStore store(Series... list) {
        BookmarkStore store = new BookmarkStore(RuntimeEnvironment.getApplication());
        store.save(new ArrayList<>(Arrays.asList(list)));
        return store;
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // What the page's series-info script hands back: a JSON string holding the series object.
    private static String answer(String href, String state, String id, String last) throws Exception {
        // The state field decides the outcome in the tests below: "ok" sets a series, "none"
        // clears it, and "loading" leaves it untouched.
        JSONObject page = new JSONObject().put("href", href).put("state", state).put("id", id).put("title", "Alpha Show")
                .put("image", "").put("next", "").put("label", "").put("date", "").put("last", last);
        return JSONObject.quote(page.toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seriesPageAnswerSetsCurrentSeriesAndMarksStoredFavouriteSeen() throws Exception {
        BookmarkStore store = store(series(101, "Alpha Show", "S01E01", "S01E01"));
        MainActivity activity = launch();
        activity.webView.loadUrl(PAGE);
        boolean[] handled = new boolean[1];
        // The callback reports whether the answer was handled. An href that differs from the
        // loaded page only by a fragment still counts as that page.
        new WebMessageCallback(activity, activity.webView, ok -> { handled[0] = (Boolean) ok; return Unit.INSTANCE; })
                .onReceiveValue(answer(PAGE + "/#cast", "ok", "101", "S01E02"));
        assertTrue(handled[0]);
        assertEquals(101, activity.currentSeries.id);
        // The stored favourite's seen is moved up to the page's last episode, S01E02.
        assertEquals("S01E02", store.getAll().get(0).seen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_favorite).getVisibility());

        // A "none" answer clears currentSeries and hides the star; a null callback is accepted.
        new WebMessageCallback(activity, activity.webView, null).onReceiveValue(answer(PAGE, "none", "", ""));
        assertNull(activity.currentSeries);
        assertEquals(View.GONE, activity.findViewById(R.id.main_favorite).getVisibility());
    }

    @Test
    public void answersForAnotherPageOrNotReadyAreUnhandledAndBadJsonClears() throws Exception {
        MainActivity activity = launch();
        activity.webView.loadUrl(PAGE);
        activity.currentSeries = series(5, "Kept", "", "");
        // The first two flags start true, so a false answer can be seen; the third starts false,
        // so a true one can.
        boolean[] handled = {true, true, false};
        new WebMessageCallback(activity, activity.webView, ok -> { handled[0] = (Boolean) ok; return Unit.INSTANCE; })
                .onReceiveValue(answer("https://www.showsite.example/tv/7", "ok", "7", ""));
        new WebMessageCallback(activity, activity.webView, ok -> { handled[1] = (Boolean) ok; return Unit.INSTANCE; })
                .onReceiveValue(answer(PAGE, "loading", "101", ""));
        assertFalse(handled[0] || handled[1]);
        // Unhandled answers, for another page or a page still loading, leave currentSeries as it
        // was.
        assertEquals(5, activity.currentSeries.id);
        new WebMessageCallback(activity, activity.webView, ok -> { handled[2] = (Boolean) ok; return Unit.INSTANCE; })
                .onReceiveValue(JSONObject.quote("{not json"));
        assertTrue(handled[2]);
        assertNull(activity.currentSeries);
    }

    @Test
    public void starAddsFirstWithTopicAndRemoves() {
        BookmarkStore store = store(series(1, "Older", "", ""));
        MainActivity activity = launch();
        activity.currentSeries = series(102, "Beta Show", "S03E07", "");
        View star = activity.findViewById(R.id.main_favorite);
        // The new favourite goes to index 0, with seen set to its last episode, and the topic
        // series_<id> is subscribed.
        star.performClick();
        Series added = store.getAll().get(0);
        assertEquals(102, added.id);
        assertEquals("S03E07", added.seen);
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("series_102"));
        assertEquals(activity.getString(0x7f0f0056), ShadowToast.getTextOfLatestToast());

        // A second click removes the entry and unsubscribes its topic.
        star.performClick();
        assertFalse(store.isBookmarked(102));
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("series_102"));
        assertEquals(activity.getString(0x7f0f0062), ShadowToast.getTextOfLatestToast());

        // With notifications off the star stores the series but subscribes nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("notifications", false).commit();
        activity.currentSeries = series(108, "Quiet Show", "", "");
        star.performClick();
        assertTrue(store.isBookmarked(108));
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("series_108"));
    }

    @Test
    public void panelListsSearchesOpensAndRemoves() {
        StandInServer.start();
        BookmarkStore store = store(series(101, "Alpha Show", "S01E02", "S01E01"), series(102, "Beta Show", "", ""),
                series(103, "Gamma Show", "", ""));
        MainActivity activity = launch();
        ViewGroup nav = activity.findViewById(R.id.main_nav);
        // The last nav child opens the favourites panel with one row per stored series.
        nav.getChildAt(nav.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, activity.favoritesView.getVisibility());
        LinearLayout list = activity.findViewById(R.id.fav_list);
        assertEquals(3, list.getChildCount());

        // The filter ignores case: "bet" matches only "Beta Show". Clearing it brings all rows
        // back.
        activity.favSearch.setText("bet");
        assertEquals(1, list.getChildCount());
        activity.favSearch.setText("");
        ViewGroup gammaRow = (ViewGroup) list.getChildAt(2);
        // The last child of a row is its remove control, which drops the entry from both the store
        // and the list.
        gammaRow.getChildAt(gammaRow.getChildCount() - 1).performClick();
        assertFalse(store.isBookmarked(103));
        assertEquals(2, list.getChildCount());

        // Opening a row hides the panel, loads the series URL and marks seen up to last (S01E01
        // becomes S01E02).
        list.getChildAt(0).performClick();
        assertEquals(View.GONE, activity.favoritesView.getVisibility());
        assertEquals("https://www.showsite.example/tv/101", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("S01E02", store.getAll().get(0).seen);
    }

    @Test
    public void alphabeticalSortMakesSectionsAndLetterJumpsFallBack() {
        store(series(1, "beta", "", ""), series(2, "Alpha", "", ""), series(3, "9 Lives", "", ""));
        MainActivity activity = launch();
        // Choosing sort item 1 orders the entries alphabetically. Sections use initials folded to
        // upper case, "beta" under B, and a digit initial goes to "#", listed last.
        new SortMenuListener(activity, 1).onMenuItemClick(new RoboMenuItem(1));
        assertTrue(activity.favAlpha.getAvailable());
        ArrayList<String> keys = new ArrayList<>();
        for (kotlin.Pair<String, View> section : activity.favSectionViews) {
            keys.add(section.getFirst());
        }
        assertEquals(Arrays.asList("A", "B", "#"), keys);
        FavoriteUiHandler jump = new FavoriteUiHandler(1, activity);
        jump.invoke("B");
        assertEquals("B", activity.favAlphaBubble.getText().toString());
        // With no section for C, the jump falls back to "#".
        jump.invoke("C");
        assertEquals("#", activity.favAlphaBubble.getText().toString());

        // The shown bar leaves each row's "Remove" uncovered.
        ViewGroup nav = activity.findViewById(R.id.main_nav);
        nav.getChildAt(nav.getChildCount() - 1).performClick();
        activity.showAlphaBar();
        idle();
        ViewGroup row = (ViewGroup) ((LinearLayout) activity.findViewById(R.id.fav_list)).getChildAt(1);
        View remove = row.getChildAt(row.getChildCount() - 1);
        int[] removeAt = new int[2];
        int[] barAt = new int[2];
        remove.getLocationInWindow(removeAt);
        activity.favAlpha.getLocationInWindow(barAt);
        assertTrue(activity.favAlpha.getWidth() > 0);
        // The right edge of the remove control must not pass the left edge of the bar.
        assertTrue(removeAt[0] + remove.getWidth() <= barAt[0]);
    }

    @Test
    public void syncTakesTheSiteDataOnceWithinTheInterval() throws Exception {
        StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        BookmarkStore store = store(series(101, "Old title", "S01E01", "S01E01"), series(999, "Not on site", "x", "x"));
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 2; i++) {
            // Runs twice with an interval of 1800000 ms. The second run comes within that
            // interval, so only the first reaches the callback.
            SeriesSyncHelper.syncSeries(app, "https://www.showsite.example/", 1800000L, () -> { done.incrementAndGet(); return Unit.INSTANCE; });
            // Waiting on an empty task makes sure the sync work is done; the idle then runs
            // whatever it posted to the main thread.
            SeriesSyncHelper.executor.submit(() -> { }).get();
            idle();
        }
        assertEquals(1, done.get());
        Series alpha = store.getAll().get(0);
        assertEquals("Alpha Show", alpha.title);
        assertEquals(1893528000L, alpha.nextAirTime);
        // Title, nextAirTime and last come from the site, while seen stays as the user left it.
        // Series 999 is missing from the site and is left unchanged.
        assertEquals("S01E02", alpha.last);
        assertEquals("S01E01", alpha.seen);
        assertEquals("Not on site", store.getAll().get(1).title);
    }

    @Test
    public void failedSyncLeavesTheStoreAndSkipsTheCallback() throws Exception {
        StandInServer.start();
        BookmarkStore store = store(series(101, "Old title", "S01E01", "S01E01"));
        AtomicInteger done = new AtomicInteger();
        // The /no-site/ base makes the sync fail, so the store keeps its old title and the
        // callback never runs.
        SeriesSyncHelper.syncSeries(RuntimeEnvironment.getApplication(), "https://www.showsite.example/no-site/", 0L,
                () -> { done.incrementAndGet(); return Unit.INSTANCE; });
        SeriesSyncHelper.executor.submit(() -> { }).get();
        idle();
        assertEquals(0, done.get());
        assertEquals("Old title", store.getAll().get(0).title);
    }

    @Test
    public void doneTimeIsSetWhenTodaysEpisodeHasAiredAndKeptOnlyForToday() {
        long now = System.currentTimeMillis() / 1000;
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 1);
        // One second past today's midnight gives an air time earlier today that has already
        // passed.
        long airedToday = midnight.getTimeInMillis() / 1000;
        Series stored = new Series(1, "A", "u", "", airedToday, "", "", "S01E01", "S01E01", 0L);
        Series moved = new Series(1, "A", "u", "", now + 7 * 86400, "", "", "S01E02", "S01E01", 0L);
        // The stored air time was today, and the update moves the next airing a week on with last
        // going from S01E01 to S01E02. The done time becomes today's air time.
        assertEquals(airedToday, BookmarkStore.resolveDoneTime(stored, moved));

        Series doneYesterday = new Series(1, "A", "u", "", 0L, "", "", "S01E01", "S01E01", airedToday - 86400);
        Series doneToday = new Series(1, "A", "u", "", 0L, "", "", "S01E01", "S01E01", airedToday);
        // A done time already set is kept only while it falls today: yesterday's becomes 0,
        // today's stays.
        assertEquals(0L, BookmarkStore.resolveDoneTime(doneYesterday, doneYesterday));
        assertEquals(airedToday, BookmarkStore.resolveDoneTime(doneToday, doneToday));
    }

    @Test
    public void topicsFollowNotificationSettingsAndMode() {
        Context app = RuntimeEnvironment.getApplication();
        BookmarkStore store = store(series(201, "One", "", ""), series(202, "Two", "", ""));
        // In "favorites" mode the store subscribes app_updates plus series_<id> for each stored
        // series, but not new_episodes; "all" adds new_episodes.
        store.setNotifyMode("favorites");
        store.syncTopics();
        assertTrue(FirebaseMessaging.getSubscribedTopics().containsAll(Arrays.asList("app_updates", "series_201", "series_202")));
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("new_episodes"));
        store.setNotifyMode("all");
        store.syncTopics();
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("new_episodes"));

        // With notifications switched off, syncTopics unsubscribes every topic, including
        // app_updates.
        app.getSharedPreferences("settings", 0).edit().putBoolean("notifications", false).commit();
        store.syncTopics();
        for (String topic : Arrays.asList("new_episodes", "app_updates", "series_201", "series_202")) {
            assertFalse(topic, FirebaseMessaging.getSubscribedTopics().contains(topic));
        }
    }

    @Test
    public void genresOverlayShowsTilesServesFontsAndCloses() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.main_genres).performClick();
        assertTrue(activity.genresOpen);
        String html = shadowOf(activity.genresWeb).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("href=\"https://www.showsite.example/tv-series-action-genre\""));
        assertTrue(html.contains("href=\"app://close\"><img src=\"https://www.showsite.example/images/genres/top-tv-series2.svg\""));

        WebClient client = new WebClient(2, activity);
        // A request for a known font under /__app_fonts/ is answered with data by the client;
        // other names return null, so the WebView loads them itself.
        WebResourceResponse font = client.shouldInterceptRequest(activity.genresWeb,
                MainScreenTest.request("https://www.showsite.example/__app_fonts/geomanist_medium.otf", false));
        assertNotNull(font);
        assertTrue(font.getData().read(new byte[4]) == 4);
        assertNull(client.shouldInterceptRequest(activity.genresWeb, MainScreenTest.request("https://www.showsite.example/__app_fonts/other.otf", false)));

        client.shouldOverrideUrlLoading(activity.genresWeb, MainScreenTest.request("app://close", false));
        assertFalse(activity.genresOpen);
    }
}

/*
 * Exercises MainActivity under Robolectric by launching it, then calling the WebView's client and
 * chrome client directly as a page would, and checking the activity's fields, views and started
 * intents. The helpers launch through a full setup, advance the main looper's clock, and build
 * WebResourceRequest objects with a chosen URL and main-frame flag. Each test launches its own
 * activity, so the only state shared between tests is the static download list that queued reads.
 */
package com.obsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.download.Available;
import app.download.BackgroundColorCallback;
import app.download.DownloadItem;
import app.download.DownloadManager;
import app.download.DownloadRequest;
import app.download.FavoriteUiHandler;
import app.download.TokenCallback;
import app.download.UpdateInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs, through MainActivity; the page's part is played by calling its clients. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * setup() runs create, start, resume and visible, so the first URL has been loaded before a
     * test reads it. The controller is returned so a test can deliver new intents to the same
     * activity later.
     */
    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static MainActivity launch() {
        return launch(new Intent()).get();
    }

    /**
     * Advances the main looper's clock by ms and runs every delayed post that falls due in that
     * time, such as a splash fade or load timeout. idle(0) runs only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A request as the WebView hands it to its clients. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary per call; every request is a GET with no
        // headers, is never a redirect and always has a gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Robolectric's shadow keeps the client MainActivity set on the view, so a test can drive it
     * with no real page loading.
     */
    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void siteLoadsAndLinksAreRouted() {
        MainActivity ma = launch();
        // With no extras in the intent, the first load goes to homeUrl.
        assertEquals(ma.homeUrl, shadowOf(ma.webView).getLastLoadedUrl());
        WebViewClient main = client(ma.webView);
        // internal links stay in the main view
        assertFalse(main.shouldOverrideUrlLoading(ma.webView, request("https://www.showsite.example/show/1", true)));
        // other sites open a popup, up to maxPopups
        for (int i = 0; i < ma.maxPopups + 1; i++) {
            // True means the main view did not load the URL itself. The loop asks for one more
            // popup than allowed, and the count must still stop at maxPopups; for example, with
            // maxPopups 3, four calls leave three dialogs, and the first one still holds /0.
            assertTrue(main.shouldOverrideUrlLoading(ma.webView, request("https://other.example/" + i, true)));
        }
        assertEquals(ma.maxPopups, ma.popupDialogs.size());
        WebView popup = ma.popupDialogs.get(0).webView;
        assertEquals("https://other.example/0", shadowOf(popup).getLastLoadedUrl());
        // Starting a page in the popup sets the dialog's title to the URL's host only, not the
        // full URL.
        client(popup).onPageStarted(popup, "https://other.example/0", null);
        assertEquals("other.example", ma.popupDialogs.get(0).titleView.getText().toString());
        // window.close from the page
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        // A page's window.close goes through onCloseWindow and removes that dialog from
        // popupDialogs.
        assertEquals(ma.maxPopups - 1, ma.popupDialogs.size());
        // other schemes go to other apps
        assertTrue(main.shouldOverrideUrlLoading(ma.webView, request("mailto:a@b.example", true)));
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started intent
        // is read once.
        Intent out = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("mailto:a@b.example", out.getDataString());
    }

    @Test
    public void errorShowsOfflineViewAndRetryReloads() throws Exception {
        MainActivity ma = launch();
        WebChromeClient chrome = shadowOf(ma.webView).getWebChromeClient();
        // Progress below 100 shows the bar, and 100 hides it.
        chrome.onProgressChanged(ma.webView, 40);
        assertEquals(View.VISIBLE, ma.progressBar.getVisibility());
        chrome.onProgressChanged(ma.webView, 100);
        assertEquals(View.GONE, ma.progressBar.getVisibility());
        WebViewClient main = client(ma.webView);
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed sub-resource (not the main frame) must leave the offline view hidden; only the
        // main-frame failure below shows it.
        main.onReceivedError(ma.webView, request("https://www.showsite.example/img.png", false), error);
        assertEquals(View.GONE, ma.offlineView.getVisibility());
        main.onReceivedError(ma.webView, request(ma.currentUrl, true), error);
        assertEquals(View.VISIBLE, ma.offlineView.getVisibility());
        // Retry loads currentUrl as it stands at click time. Changing it here shows that the
        // button reads the field and not the failed request's URL.
        ma.currentUrl = "https://www.showsite.example/show/7";
        ma.findViewById(R.id.main_retry).performClick();
        assertEquals(View.GONE, ma.offlineView.getVisibility());
        assertEquals("https://www.showsite.example/show/7", shadowOf(ma.webView).getLastLoadedUrl());
        // pull to refresh reloads the page
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(ma.swipeRefresh)).onRefresh();
        // Pull to refresh calls reload() instead of loading a URL, so the shadow's reload counter
        // records it once.
        assertEquals(1, shadowOf(ma.webView).getReloadInvocations());
    }

    @Test
    public void pageFinishRunsScriptsAndTakesBackgroundColour() {
        MainActivity ma = launch();
        // onPageFinished evaluates JavaScript; seriesInfoScript must be the last script evaluated,
        // so any script run after it would fail this check.
        client(ma.webView).onPageFinished(ma.webView, ma.homeUrl);
        assertEquals(ma.seriesInfoScript, shadowOf(ma.webView).getLastEvaluatedJavascript());
        // The callback gets the JSON-quoted string that evaluateJavascript returns. rgb(18, 20,
        // 24) gives the bytes 0x12, 0x14 and 0x18 with full alpha, which is 0xFF121418.
        new BackgroundColorCallback(ma.webView).onReceiveValue("\"rgb(18, 20, 24)\"");
        assertEquals(0xFF121418, shadowOf(ma.webView).getBackgroundColor());
        // translucent colours are not taken
        new BackgroundColorCallback(ma.webView).onReceiveValue("\"rgba(1, 2, 3, 0.5)\"");
        // The half-transparent value is refused, so the colour from before stays.
        assertEquals(0xFF121418, shadowOf(ma.webView).getBackgroundColor());
    }

    @Test
    public void splashFadesAfterFirstFinishedLoad() {
        MainActivity ma = launch();
        assertEquals(View.VISIBLE, ma.splashLayer.getVisibility());
        // Only a finished load starts the fade, and 2000 ms of looper time lets all of its delayed
        // steps finish.
        client(ma.webView).onPageFinished(ma.webView, ma.homeUrl);
        idle(2000);
        assertTrue(ma.loadFinished);
        assertEquals(View.GONE, ma.splashLayer.getVisibility());
        // Once the splash is gone, the Lottie animation must be stopped as well.
        assertFalse(ma.splashLottie.isAnimating());
    }

    @Test
    public void systemBackClosesTopLayerFirst() {
        MainActivity ma = launch();
        View video = new View(ma);
        boolean[] hidden = {false};
        // The callback sets hidden[0] when called. An array is used because a lambda can only
        // capture effectively final locals, so this shows whether back calls onCustomViewHidden.
        shadowOf(ma.webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, ma.customContainer.getVisibility());
        client(ma.webView).shouldOverrideUrlLoading(ma.webView, request("https://other.example/", true));
        ma.findViewById(R.id.main_genres).performClick();
        assertTrue(ma.genresOpen);

        // Each back press closes one layer, in this order: the custom view, then popups, then the
        // genres panel, then the calendar. Only when none of them is open does back finish the
        // activity.
        ma.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(hidden[0]);
        assertNull(ma.customView);
        assertEquals(View.GONE, ma.customContainer.getVisibility());
        ma.getOnBackPressedDispatcher().onBackPressed();
        // One popup was opened above, and one press leaves none.
        assertTrue(ma.popupDialogs.isEmpty());
        ma.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(ma.genresOpen);
        ma.openCalendar(true);
        ma.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(ma.isCalendarShowing());
        // Closing the calendar used up this press, so the activity is still running.
        assertFalse(ma.isFinishing());
        ma.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ma.isFinishing());
    }

    @Test
    public void navItemsOpenPagesAndToolbarBackClosesThem() {
        MainActivity ma = launch();
        // The four items are main_nav's children in order: index 1 loads the new-tv-series page, 2
        // opens the calendar and 3 opens favourites.
        assertEquals(4, ma.navItems.size());
        android.view.ViewGroup nav = ma.findViewById(R.id.main_nav);
        nav.getChildAt(2).performClick();
        assertTrue(ma.isCalendarShowing());
        assertTrue(nav.getChildAt(2).isSelected());
        // Opening favourites closes the calendar, so only one page shows at a time, and the
        // selected state moves to the clicked item.
        nav.getChildAt(3).performClick();
        assertFalse(ma.isCalendarShowing());
        assertEquals(View.VISIBLE, ma.favoritesView.getVisibility());
        assertTrue(nav.getChildAt(3).isSelected());
        // The toolbar's back button hides favourites without leaving the activity.
        ma.findViewById(R.id.main_back).performClick();
        assertEquals(View.GONE, ma.favoritesView.getVisibility());
        nav.getChildAt(1).performClick();
        // Item 1 loads a page under homeUrl in the main WebView and not in a popup.
        assertEquals(ma.homeUrl + "new-tv-series", shadowOf(ma.webView).getLastLoadedUrl());
        ma.findViewById(R.id.main_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(ma).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void intentsOpenSeriesAndCalendar() {
        String url = "https://www.showsite.example/show/42";
        // ACTION_OPEN_SERIES with EXTRA_OPEN_URL makes the first load go to that URL in place of
        // homeUrl.
        ActivityController<MainActivity> c = launch(new Intent(MainActivity.ACTION_OPEN_SERIES).putExtra(MainActivity.EXTRA_OPEN_URL, url));
        MainActivity ma = c.get();
        assertEquals(url, shadowOf(ma.webView).getLastLoadedUrl());
        // calendar before the first load waits for the splash to go
        c.newIntent(new Intent(MainActivity.ACTION_OPEN_CALENDAR).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // No page has finished loading yet, so the calendar request is parked in calendarPending
        // and not shown.
        assertTrue(ma.calendarPending);
        assertFalse(ma.isCalendarShowing());
        // With no finished load, the parked calendar opens when the load timeout fires.
        // rescheduleLoadTimeout starts that timer again, and one second of looper time is enough
        // here.
        MainActivity.rescheduleLoadTimeout(ma);
        idle(1000);
        assertTrue(ma.isCalendarShowing());
        // A new series intent delivered to the running activity closes the calendar and loads the
        // new URL.
        c.newIntent(new Intent(MainActivity.ACTION_OPEN_SERIES).putExtra(MainActivity.EXTRA_OPEN_URL, url + "/x"));
        assertFalse(ma.isCalendarShowing());
        assertEquals(url + "/x", shadowOf(ma.webView).getLastLoadedUrl());
    }

    @Test
    public void updateResultAsksAndOpensSettings() {
        MainActivity ma = launch();
        // A FavoriteUiHandler given an Available result opens an AlertDialog that offers the
        // update. Only the URL in UpdateInfo matters to what is checked after.
        new FavoriteUiHandler(0, ma).invoke(new Available(new UpdateInfo(99L, "9.9", "https://www.showtracker.example/app.apk", "", 10L, "")));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets anything the button click posted run before the started intent is read.
        idle(0);
        Intent next = shadowOf(ma).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The start_update extra tells SettingsActivity to begin the update.
        assertTrue(next.getBooleanExtra("start_update", false));
    }

    @Test
    public void siteHostRulesAndNavIndex() {
        MainActivity ma = launch();
        // The bare site domain and its subdomains count as internal. A host that only ends in the
        // same letters with no dot before them does not, and neither does a file uri.
        assertTrue(ma.isInternalUrl(Uri.parse("https://showsite.example/a")));
        assertTrue(ma.isInternalUrl(Uri.parse("https://cdn.showsite.example/a")));
        assertFalse(ma.isInternalUrl(Uri.parse("https://notshowsite.example/a")));
        assertFalse(ma.isInternalUrl(Uri.parse("file:///sdcard/x")));
        // Matching ignores a fragment and a trailing slash, so both the bare home URL and
        // new-tv-series/ find their items; a page no item covers gives -1.
        assertEquals(0, ma.indexForUrl("https://www.showsite.example#top"));
        assertEquals(1, ma.indexForUrl(ma.homeUrl + "new-tv-series/"));
        assertEquals(-1, ma.indexForUrl(ma.homeUrl + "show/1"));
    }

    @Test
    public void storagePermissionAnswerDecidesParkedDownload() {
        MainActivity ma = launch();
        String url = "https://files.example/parked.bin";
        // A download parked while storage permission is asked; the permission answer either drops
        // it or queues it.
        ma.pendingDownload = new DownloadRequest(url, "UA", null, "application/octet-stream", ma.homeUrl, "");
        // Refused: the parked request is cleared and nothing is queued.
        new TokenCallback(ma).onActivityResult(false);
        assertNull(ma.pendingDownload);
        assertNull(queued(url));
        ma.pendingDownload = new DownloadRequest(url, "UA", null, "application/octet-stream", ma.homeUrl, "");
        new TokenCallback(ma).onActivityResult(true);
        assertNull(ma.pendingDownload);
        // Granted: the request is queued under a name taken from the last path segment of the URL.
        assertEquals("parked.bin", queued(url).name);
    }

    /**
     * Holds DownloadManager.lock while scanning, so no code that takes the same lock can change
     * the list mid-loop. Returns the first item with the URL, or null if there is none.
     */
    private static DownloadItem queued(String url) {
        synchronized (DownloadManager.lock) {
            // The list's elements are typed Object, so each is cast to DownloadItem.
            for (Object o : DownloadManager.items) {
                if (url.equals(((DownloadItem) o).url)) {
                    return (DownloadItem) o;
                }
            }
        }
        return null;
    }
}

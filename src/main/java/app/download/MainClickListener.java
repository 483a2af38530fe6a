/*
 * Handles taps on MainActivity's toolbar and overlay buttons, one listener per button, with the
 * job chosen by action. The cases read and change the activity's shared state: its current series
 * and favorites store, the favorites search and sort views, the genres overlay and its open flag,
 * the calendar page and the main WebView. Lateinit view fields are read through Intrinsics checks
 * that throw UninitializedPropertyAccessException when a view was never assigned, so the null
 * assignment after each throw is never reached. Several cases end with refreshUi so the activity
 * redraws from the changed state.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obsatra.app.DownloadsActivity;
import com.obsatra.app.MainActivity;
import com.obsatra.app.SettingsActivity;
import com.obsatra.app.R;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainClickListener implements View.OnClickListener {
    // 0 favorite toggle, 1 sort menu, 2 clear search, 3 downloads, 4 settings,
    // 5 genres overlay, 6 back, 7 forward, anything else retries the page
    public final int action;
    /**
     * Shared by every case; all state this listener reads or changes belongs to this activity.
     */
    public final MainActivity activity;

    public MainClickListener(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // With no series on the current page the tap does nothing; WebMessageCallback is
                // what sets or clears currentSeries.
                Series series = activity.currentSeries;
                if (series != null) {
                    int messageRes;
                    // Membership is decided by id alone, so a stored copy that differs in other
                    // fields is still removed.
                    if (activity.getFavorites().isBookmarked(series.id)) {
                        activity.getFavorites().remove(series.id);
                        messageRes = R.string.main_favorite_removed;
                    } else {
                        BookmarkStore favorites = activity.getFavorites();
                        // the series goes to the front; an older entry with the same id is dropped
                        synchronized (BookmarkStore.LOCK) {
                            ArrayList<Series> list = favorites.getAll();
                            ArrayList<Series> others = new ArrayList<>();
                            for (Series item : list) {
                                if (item.id != series.id) {
                                    others.add(item);
                                }
                            }
                            ArrayList<Series> updated = new ArrayList<>(others);
                            updated.add(0, Series.copy(series, null, null, 0L, null, null, null, series.last, 0L, 767));
                            favorites.save(updated);
                        }
                        Context appCtx = favorites.appContext;
                        Intrinsics.checkNotNullExpressionValue(appCtx, "appCtx");
                        // The topic subscription happens only when the "notifications" flag in the
                        // private "settings" preferences is on; a flag that was never written
                        // counts as on.
                        if (appCtx.getApplicationContext().getSharedPreferences("settings", 0).getBoolean("notifications", true)) {
                            // subscribe to the push topic of this series
                            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                            // Example: series id 42 subscribes to the topic "series_42".
                            String topic = "series_" + series.id;
                            messaging.subscribeToTopic(topic);
                        }
                        messageRes = R.string.main_favorite_added;
                    }
                    // Duration 0 is Toast.LENGTH_SHORT; the message names whichever of add or
                    // remove happened.
                    Toast.makeText(activity, messageRes, 0).show();
                    // refreshUi runs after the store change, so the redraw reads the new
                    // favorites.
                    activity.refreshUi();
                    return;
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The popup menu is anchored to the sort label, so it opens next to it.
                TextView sortView = activity.favSortView;
                if (sortView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favSortView");
                    sortView = null;
                }
                PopupMenu popupMenu = new PopupMenu(activity, sortView);
                // Item ids 0, 1 and 2 match their display order; the chosen MenuItem goes to the
                // SortMenuListener set below, built with the activity and the argument 1.
                popupMenu.getMenu().add(0, 0, 0, R.string.main_sort_newest);
                popupMenu.getMenu().add(0, 1, 1, R.string.main_sort_alpha);
                popupMenu.getMenu().add(0, 2, 2, R.string.main_sort_oldest);
                popupMenu.setOnMenuItemClickListener(new SortMenuListener(activity, 1));
                popupMenu.show();
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                TextView searchText = activity.favSearch;
                if (searchText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favSearch");
                    searchText = null;
                }
                // Emptying the text, dropping focus and hiding the keyboard return the favorites
                // search to its idle state, and the clear button is then set to GONE (8).
                searchText.setText("");
                View searchView = activity.favSearch;
                if (searchView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favSearch");
                    searchView = null;
                }
                searchView.clearFocus();
                EditText searchInput = activity.favSearch;
                if (searchInput == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favSearch");
                    searchInput = null;
                }
                activity.hideKeyboard(searchInput);
                ImageView clearButton = activity.favSearchClear;
                if (clearButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favSearchClear");
                    clearButton = null;
                }
                clearButton.setVisibility(8);
                return;
            }
            case 3: {
                // MainActivity is itself a Context, so it starts DownloadsActivity directly with
                // an explicit intent.
                Context context = this.activity;
                Intrinsics.checkNotNullParameter(context, "this$0");
                context.startActivity(new Intent(context, DownloadsActivity.class));
                return;
            }
            case 4: {
                // Same pattern as the downloads case, opening SettingsActivity.
                Context context = this.activity;
                Intrinsics.checkNotNullParameter(context, "this$0");
                context.startActivity(new Intent(context, SettingsActivity.class));
                return;
            }
            case 5: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The genresOpen flag stops a second tap from rebuilding and reloading the overlay
                // while it is open; it is set before any other work so the guard holds at once.
                if (activity.genresOpen) {
                    return;
                }
                activity.genresOpen = true;
                final String homeUrl = activity.homeUrl;
                Intrinsics.checkNotNullParameter(homeUrl, "homeUrl");
                // Trailing slashes are stripped so that joining with segments starting with "/"
                // gives a single separator; a home URL ending in "/" and the "/images/genres/"
                // segment then meet as one slash.
                final String baseUrl = StringsKt.trimEnd(homeUrl, '/');
                final StringBuilder tiles = new StringBuilder();
                int index = 0;
                for (Object item : GenreCatalog.GENRES) {
                    int nextIndex = index + 1;
                    // The check mirrors Kotlin's indexed iteration: index only turns negative
                    // after int overflow, which then throws.
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    // Each tile's --i is its position and feeds the CSS animation-delay, so tile 3
                    // starts after 3 × 28 ms + 60 ms = 144 ms. Its href is the base URL plus the
                    // genre path, and its icon is the slug's SVG under the base URL.
                    GenreEntry genreEntry = (GenreEntry) item;
                    // a blank path makes the tile close the overlay
                    tiles.append("<a class=\"t\" style=\"--i:" + index + "\" href=\"" + (StringsKt.isBlank(genreEntry.path) ? "app://close" : baseUrl + genreEntry.path) + "\"><img src=\"" + baseUrl + "/images/genres/" + genreEntry.slug + ".svg\" alt=\"\"><span>" + genreEntry.title + "</span></a>");
                    index = nextIndex;
                }
                final String html = "\n<!doctype html><html><head><meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">\n<style>\n/* the app's own fonts (res/font), served to this page by MainActivity at /__app_fonts/ */\n@font-face{font-family:gm-light;src:url(\"" + baseUrl + "/__app_fonts/geomanist_light.otf\")}\n@font-face{font-family:gm-medium;src:url(\"" + baseUrl + "/__app_fonts/geomanist_medium.otf\")}\n*{box-sizing:border-box}\nhtml,body{margin:0;width:100%;overflow-x:hidden;-webkit-text-size-adjust:100%;background:transparent;color:#fff;font-family:gm-light,sans-serif;-webkit-tap-highlight-color:transparent;-webkit-user-select:none;user-select:none}\n.bg{position:fixed;inset:0;z-index:0}\n/* side space is a share of the screen width (4vw each side, 2.4vw between boxes): every box is 29.2% wide on every phone, same gap left and right */\n.wrap{position:relative;z-index:1;width:100%;max-width:520px;margin:0 auto;padding:10px 4vw;pointer-events:none}\n.wrap>*{pointer-events:auto}\n.head{display:flex;justify-content:space-between;align-items:center;margin:34px 0 10px;animation:fade .3s ease backwards}\nh1{margin:0;font-size:24px;font-family:gm-medium,sans-serif;letter-spacing:-.4px;color:#FFC200}\n.x{position:relative; top:-31px;width:38px;height:38px;border-radius:50%;display:flex;align-items:center;justify-content:center;text-decoration:none;color:#FFC200;font-size:15px;\n background:#1d202573;border:1px solid rgba(255,255,255,.20)}\n.x:active{background:rgba(255,194,0,.25);border-color:#FFC200}\n.grid{display:grid;grid-template-columns:repeat(3,minmax(0,1fr));gap:2.4vw}\na.t{aspect-ratio:1/1;display:flex;flex-direction:column;align-items:center;justify-content:center;gap:12px;padding:17px 4px;\n border-radius:10px;text-decoration:none;color:#c0c8d2;font-size:13px;background:#1d202573;font-family:gm-light,sans-serif;text-align:center;\n animation:pop .38s cubic-bezier(.2,.8,.2,1) backwards;animation-delay:calc(var(--i)*28ms+60ms);\n transition:transform .12s ease,background .12s ease,border-color .12s ease}\na.t:active{transform:scale(.93);background:rgba(255,194,0,.22);border-color:#FFC200}\na.t img{width:75%;height:75%;object-fit:contain;}\na.t span{line-height:1.1}\n/* tablets: bigger tiles and text; landscape: more columns so the menu fits without long scrolling */\n@media (min-width:600px){\n .wrap{max-width:660px;padding:24px 24px 28px}\n .head{margin-top:24px}\n h1{font-size:30px}\n .grid{gap:12px}\n a.t{font-size:18px;border-radius:8px}\n .x{width:46px;height:46px;font-size:18px}\n}\n@media (orientation:landscape) and (min-width:700px){\n .wrap{max-width:980px}\n .grid{grid-template-columns:repeat(5,minmax(0,1fr))}\n}\n@media (orientation:landscape) and (max-height:520px){\n .wrap{max-width:1100px;padding-top:6px;padding-bottom:12px}\n .head{margin:6px 0 10px}\n .grid{grid-template-columns:repeat(8,minmax(0,1fr));gap:8px}\n a.t{font-size:13px;gap:6px;padding:8px 4px}\n h1{font-size:22px}\n}\n@keyframes pop{from{opacity:0;transform:translateY(16px) scale(.92)}to{opacity:1;transform:none}}\n@keyframes fade{from{opacity:0}to{opacity:1}}\n</style></head><body>\n<a class=\"bg\" href=\"app://close\"></a>\n" + ("<div class=\"wrap\">\n<div class=\"head\"><h1>What's your vibe?</h1><a class=\"x\" href=\"app://close\">&#10005;</a></div>\n<div class=\"grid\">" + tiles + "</div>\n</div>") + "</body></html>\n";
                WebView genresWeb = activity.genresWeb;
                if (genresWeb == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("genresWeb");
                    genresWeb = null;
                }
                // Loading with homeUrl as the base URL gives the generated page that origin; no
                // history URL is passed.
                genresWeb.loadDataWithBaseURL(homeUrl, html, "text/html", "utf-8", null);
                View genresView = activity.genresView;
                if (genresView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("genresView");
                    genresView = null;
                }
                // A running fade is cancelled first so it cannot override the alpha reset; the
                // view is then made visible at alpha 0 and faded to 1 over 180 ms.
                genresView.animate().cancel();
                View fadeView = activity.genresView;
                if (fadeView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("genresView");
                    fadeView = null;
                }
                fadeView.setAlpha(0.0f);
                View shownView = activity.genresView;
                if (shownView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("genresView");
                    shownView = null;
                }
                shownView.setVisibility(0);
                View animatedView = activity.genresView;
                if (animatedView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("genresView");
                    animatedView = null;
                }
                animatedView.animate().alpha(1.0f).setDuration(180L).start();
                // render effects exist from API 31 on
                if (Build.VERSION.SDK_INT >= 31) {
                    ViewGroup swipeRefresh = activity.swipeRefresh;
                    if (swipeRefresh == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
                        swipeRefresh = null;
                    }
                    // The content behind the overlay is blurred with a 20-pixel radius on both
                    // axes, and CLAMP repeats edge pixels at the borders.
                    swipeRefresh.setRenderEffect(RenderEffect.createBlurEffect(20f, 20f, Shader.TileMode.CLAMP));
                }
                // refreshUi runs after genresOpen is set, so the redraw sees the overlay as open.
                activity.refreshUi();
                return;
            }
            case 6: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                CalendarPage calendarPage = activity.calendarPage;
                if (calendarPage == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("calendarPage");
                    calendarPage = null;
                }
                // Back works in priority order: an open calendar closes first, then a visible
                // favorites view (visibility 0 is VISIBLE), and only then does the WebView go
                // back; with no history the tap does nothing.
                if (calendarPage.isShown()) {
                    activity.closeCalendar();
                    return;
                }
                View favoritesView = activity.favoritesView;
                if (favoritesView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favoritesView");
                    favoritesView = null;
                }
                if (favoritesView.getVisibility() == 0) {
                    activity.closeFavorites();
                    return;
                }
                WebView webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    webView = null;
                }
                if (webView.canGoBack()) {
                    WebView target = activity.webView;
                    if (target == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        target = null;
                    }
                    target.goBack();
                    return;
                }
                return;
            }
            case 7: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                CalendarPage calendarPage = activity.calendarPage;
                if (calendarPage == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("calendarPage");
                    calendarPage = null;
                }
                // Forward uses the same order as back, so with the calendar or favorites open a
                // forward tap closes them instead of moving the WebView.
                if (calendarPage.isShown()) {
                    activity.closeCalendar();
                    return;
                }
                View favoritesView = activity.favoritesView;
                if (favoritesView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favoritesView");
                    favoritesView = null;
                }
                if (favoritesView.getVisibility() == 0) {
                    activity.closeFavorites();
                    return;
                }
                WebView webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    webView = null;
                }
                if (webView.canGoForward()) {
                    WebView target = activity.webView;
                    if (target == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        target = null;
                    }
                    target.goForward();
                    return;
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The retry hides the offline view (8 is GONE) and loads currentUrl again in the
                // main WebView.
                View offlineView = activity.offlineView;
                if (offlineView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("offlineView");
                    offlineView = null;
                }
                offlineView.setVisibility(8);
                WebView webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    webView = null;
                }
                webView.loadUrl(activity.currentUrl);
                return;
            }
        }
    }
}

/*
 * Routes taps from three kinds of views through one listener, choosing the branch by mode: a
 * calendar event row picks or unpicks a show filter, a popup's close control dismisses it, and a
 * navigation item opens its destination. For nav items the URL is compared with the activity's
 * favorites and calendar URLs to open those in-app screens. Any other URL closes both overlays and
 * is loaded in the main web view. The meaning of target and extra changes with mode, so each
 * branch casts them to its own pair of types.
 */
package app.download;

import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.obsatra.app.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ClickDispatcher implements View.OnClickListener {

    // Selects the handler: 0 = calendar show tap, 1 = popup close, other = nav item.
    public final int mode;

    /**
     * Mode 0 holds a CalendarPage, mode 1 the MainActivity, and other modes a NavItem; the default
     * branch finds the activity in extra instead.
     */
    public final Object target;

    public final Object extra;

    public ClickDispatcher(Object target, int mode, Object extra){
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0 -> {
                CalendarPage screen = (CalendarPage) target;
                CalendarEvent item = (CalendarEvent) extra;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                Intrinsics.checkNotNullParameter(item, "$e");
                Intrinsics.checkNotNull(v);
                screen.hideKeyboard(v);
                // The comparison ignores case, so a selected show of "drama" matches an event
                // named "Drama", and the tap clears the box instead of selecting it again.
                String selected = screen.selectedShow;
                String name = item.showName;
                // Tapping the selected show again clears the search box.
                if (selected == null || !selected.equalsIgnoreCase(name)) {
                    screen.selectedShow = name;
                    screen.searchInput.setText(name);
                } else {
                    screen.searchInput.setText("");
                }
            }
            case 1 -> {
                MainActivity activity = (MainActivity) target;
                PopupViews popup = (PopupViews) extra;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(popup, "$entry");
                activity.dismissPopup(popup);
            }
            default -> {
                NavItem navItem = (NavItem) target;
                MainActivity activity = (MainActivity) extra;
                Intrinsics.checkNotNullParameter(navItem, "$item");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                String url = navItem.url;
                // areEqual compares with equals and tolerates null on either side.
                if (Intrinsics.areEqual(url, activity.favoritesUrl)) {
                    activity.closeGenres();
                    activity.closeCalendar();
                    activity.refreshFavorites();
                    View view = activity.favoritesView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("favoritesView");
                        throw null;
                    }
                    view.setVisibility(View.VISIBLE);
                    activity.updateFavoriteButton();
                    activity.selectNavItem(CollectionsKt.getLastIndex(activity.navItems));

                    Handler handler = activity.handler;
                    Runnable runnable = activity.searchDismissTask;
                    // Removing before posting leaves at most one queued copy of searchDismissTask,
                    // so repeated taps do not stack runs.
                    handler.removeCallbacks(runnable);
                    handler.post(runnable);
                    SeriesSyncHelper.syncSeries(activity, activity.homeUrl, 1800000L, new MainActivityAction(2, activity));
                } else if (Intrinsics.areEqual(url, activity.calendarUrl)) {
                    activity.openCalendar(false);
                } else {
                    // Both overlays are closed and the offline view hidden first, so the page
                    // loads into the main web view with nothing covering it.
                    activity.closeFavorites();
                    activity.closeCalendar();
                    View offlineView = activity.offlineView;
                    if (offlineView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("offlineView");
                        throw null;
                    }
                    offlineView.setVisibility(View.GONE);
                    // currentUrl is recorded before loadUrl, so it already names the target while
                    // the page loads.
                    activity.currentUrl = url;
                    WebView webView = activity.webView;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    webView.loadUrl(url);
                }
            }
        }
    }
}

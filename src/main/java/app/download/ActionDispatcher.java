package app.download;

import android.view.View;
import android.webkit.WebView;

import com.obsatra.app.DownloadsActivity;
import com.obsatra.app.MainActivity;
import com.obsatra.app.SettingsActivity;
import androidx.fragment.app.FragmentManager;

import runtime.Intrinsics;
import base.Host;
import collections.CollectionsKt;
import functions.CalendarCallback;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Back-press handling keyed by `kind`. 0 is for downloads, 1 for the main screen, 2 for settings,
 * and any other value for a FragmentManager. `callback` must hold the matching object.
 */
public final class ActionDispatcher {
    public CalendarCallback changeCallback;
    public int kind;
    public Object callback;
    public boolean flag;
    public final CopyOnWriteArrayList listeners;

    /**
     * The FragmentManager form always uses kind 3 with flag false.
     */
    public ActionDispatcher(FragmentManager fragmentManager) {
        this(false);
        this.kind = 3;
        this.callback = fragmentManager;
    }

    public final void dispatch() {
        int i = this.kind;
        Object obj = this.callback;
        switch (i) {
            case 0:
                int i2 = DownloadsActivity.DEFAULT_SORT;
                ((DownloadsActivity) obj).exitToMain();
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) obj;
                // Each back press closes only the first open layer: custom view, newest popup,
                // genres, calendar, favorites, WebView history. The activity finishes only when
                // none of these is open.
                if (mainActivity.customView != null) {
                    MainActivity.hideCustomView(mainActivity);
                } else {
                    ArrayList arrayList = mainActivity.popupDialogs;
                    if (!arrayList.isEmpty()) {
                        // The last element is the most recently added popup, so it is dismissed
                        // first.
                        mainActivity.dismissPopup((PendingEntry) CollectionsKt.last(arrayList));
                    } else if (mainActivity.genresOpen) {
                        mainActivity.closeGenres();
                    } else {
                        CalendarPage calendarPage = mainActivity.calendarPage;
                        if (calendarPage == null) {
                            // Thrown when the property is read before it was initialised.
                            Intrinsics.throwUninitializedPropertyAccessException("calendarPage");
                            throw null;
                        }
                        if (calendarPage.isShown()) {
                            mainActivity.closeCalendar();
                        } else {
                            View view = mainActivity.favoritesView;
                            if (view == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("favoritesView");
                                throw null;
                            }
                            // 0 is View.VISIBLE.
                            if (view.getVisibility() == 0) {
                                mainActivity.closeFavorites();
                            } else {
                                WebView webView = mainActivity.webView;
                                if (webView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                                    throw null;
                                }
                                if (webView.canGoBack()) {
                                    WebView webView2 = mainActivity.webView;
                                    if (webView2 != null) {
                                        webView2.goBack();
                                        return;
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                                        throw null;
                                    }
                                }
                                mainActivity.finish();
                            }
                        }
                    }
                }
                return;
            case 2:
                int i3 = SettingsActivity.UNUSED_ZERO;
                ((SettingsActivity) obj).returnToMain();
                return;
            default:
                FragmentManager fragmentManager = (FragmentManager) obj;
                // Pending transactions run first, so the back-stack state checked next is current.
                fragmentManager.execPendingActions(true);
                // When flag is set, the fragment back stack is popped. Otherwise the press goes to
                // the activity's dispatcher.
                if (fragmentManager.mOnBackPressedCallback.flag) {
                    fragmentManager.popBackStackImmediate();
                    return;
                } else {
                    fragmentManager.mOnBackPressedDispatcher.onBackPressed();
                    return;
                }
        }
    }

    /**
     * The Host form always starts with flag true.
     */
    public ActionDispatcher(Host host, int i) {
        this(true);
        this.kind = i;
        this.callback = host;
    }

    public ActionDispatcher(boolean z) {
        this.flag = z;
        this.listeners = new CopyOnWriteArrayList<>();
    }
}

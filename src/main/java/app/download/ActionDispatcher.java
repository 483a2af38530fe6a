/*
 * Routes a system back press to one of three screens, chosen by kind at construction. The
 * framework calls handleOnBackPressed, which forwards to dispatch. dispatch casts host to the
 * activity that matches kind, so a mismatched pair fails with ClassCastException at the first back
 * press. For the main screen, dispatch walks an ordered set of open layers, closes only the
 * topmost one per press, and finishes the activity once none is left.
 */
package app.download;

import android.view.View;
import android.webkit.WebView;

import com.obsatra.app.DownloadsActivity;
import com.obsatra.app.MainActivity;
import com.obsatra.app.SettingsActivity;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

/**
 * Back-press handling keyed by `kind`. 0 is for downloads, 1 for the main screen, 2 for settings,
 * and any other value does nothing. `host` must hold the matching activity.
 */
public final class ActionDispatcher extends OnBackPressedCallback {
    /**
     * Both fields are public and mutable, and dispatch reads them on every press, so changing them
     * later redirects the next back press.
     */
    public int kind;
    public Object host;

    @Override
    public final void handleOnBackPressed() {
        dispatch();
    }

    public final void dispatch() {
        int kind = this.kind;
        Object host = this.host;
        switch (kind) {
            case 0:
                ((DownloadsActivity) host).exitToMain();
                return;
            case 1:
                // The order matters: first the fullscreen custom view, then the newest popup,
                // genres, calendar, favorites and web history. Each press handles one layer and
                // returns. For example, with a popup open over a page that has history, the first
                // press dismisses the popup and the second goes back in the WebView.
                MainActivity mainActivity = (MainActivity) host;
                if (mainActivity.customView != null) {
                    MainActivity.hideCustomView(mainActivity);
                } else {
                    ArrayList popups = mainActivity.popupDialogs;
                    if (!popups.isEmpty()) {
                        // CollectionsKt.last takes the final entry, so popups close last-opened
                        // first; the list is known to be non-empty here, so last cannot throw.
                        mainActivity.dismissPopup((PopupViews) CollectionsKt.last(popups));
                    } else if (mainActivity.genresOpen) {
                        mainActivity.closeGenres();
                    } else {
                        CalendarPage calendarPage = mainActivity.calendarPage;
                        if (calendarPage == null) {
                            // These fields are assigned late; reading one before it is set throws
                            // instead of yielding null.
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
                            // 0 is View.VISIBLE, so favorites count as open only when visible, not
                            // when INVISIBLE or GONE.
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
                                // Reached only when no layer is open and the WebView has no
                                // history to go back to.
                                mainActivity.finish();
                            }
                        }
                    }
                }
                return;
            case 2:
                ((SettingsActivity) host).returnToMain();
                return;
        }
    }

    /**
     * Starts enabled.
     */
    public ActionDispatcher(AppCompatActivity host, int kind) {
        this(true);
        this.kind = kind;
        this.host = host;
    }

    /**
     * The boolean is the callback's initial enabled state.
     */
    public ActionDispatcher(boolean z) {
        super(z);
    }
}

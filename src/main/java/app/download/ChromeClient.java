package app.download;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.obsatra.app.MainActivity;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * One instance per web view. forPopup decides whether progress goes to the popup's own bar, found
 * by its web view.
 */
public final class ChromeClient extends WebChromeClient {

    public final MainActivity activity;

    // True when this client serves a popup web view rather than the main one.
    public final boolean forPopup;

    public ChromeClient(MainActivity activity, boolean forPopup){
        super();
        this.activity = activity;
        this.forPopup = forPopup;
    }

    // Called when a sub-web-view requests to dismiss itself. — finds the PopupViews
    // entry whose webView == window and dismisses it.
    @Override
    public final void onCloseWindow(WebView webView) {
        Object popup;
        Intrinsics.checkNotNullParameter(webView, "window");
        MainActivity activity = this.activity;
        // Forward search; popup is reset to null on each miss, so no match leaves null and nothing
        // is dismissed.
        Iterator it = activity.popupDialogs.iterator();
        while (true) {
            popup = null;
            if (!it.hasNext()) {
                break;
            }

            popup = it.next();
            if (((PopupViews) popup).webView == webView) {
                break;
            }
            else {
                popup = null;
            }
        }
        PopupViews popupViews = (PopupViews) popup;
        if (popupViews != null) {
            activity.dismissPopup(popupViews);
        }
    }

    // Opens a popup web view for the new window while fewer than maxPopups popups are open.
    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(resultMsg, "resultMsg");
        MainActivity activity = this.activity;
        // maxPopups caps how many popups are open at once; returning false refuses the new
        // window.
        if (activity.popupDialogs.size() >= activity.maxPopups) {
            return false;
        }
        // Only a WebViewTransport can carry the new view back; any other message refuses the
        // window.
        Object payload = resultMsg.obj;
        WebView.WebViewTransport webViewTransport = null;
        if (payload instanceof WebView.WebViewTransport) {
            webViewTransport = (WebView.WebViewTransport) payload;
        }
        if (webViewTransport == null) {
            return false;
        }
        // The popup gets the same configuration with popup clients, so its progress and close
        // requests resolve to its own entry.
        WebView popupView = new WebView(activity);
        activity.setupWebView(popupView);
        popupView.setWebViewClient(new WebClient(1, activity));
        popupView.setWebChromeClient(new ChromeClient(activity, true));
        // The transport must hold the new view before sendToTarget returns the message to the
        // opener.
        webViewTransport.setWebView(popupView);
        resultMsg.sendToTarget();
        activity.showPopupWebView(popupView);
        return true;
    }

    // Hands the exit from fullscreen video back to the activity.
    @Override
    public final void onHideCustomView() {
        MainActivity.hideCustomView(activity);
    }

    // Shows load progress on the popup's own bar or on the main progress bar; the bar
    // is hidden outside 1..99 (INVISIBLE for popups, GONE for the main view).
    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        Object found;
        Intrinsics.checkNotNullParameter(view, "view");
        MainActivity activity = this.activity;
        ProgressBar progressBar = null;
        boolean isPopup = forPopup;
        if (isPopup) {
            Iterator it = activity.popupDialogs.iterator();
            while (true) {
                if (!it.hasNext()) {
                    found = null;
                    break;
                }

                found = it.next();
                if (((PopupViews) found).webView == view) {
                    break;
                }
                else {
                    found = null;
                }
            }
            PopupViews popupViews = (PopupViews) found;
            if (popupViews != null) {
                progressBar = popupViews.progressBar;
            }
        }
        else {
            progressBar = activity.progressBar;
            if (progressBar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                throw null;
            }
        }
        // A popup view not yet in popupDialogs has no bar, so its progress is dropped.
        if (progressBar == null) {
            return;
        }
        progressBar.setProgress(newProgress);
        // For example, 0 and 100 hide the bar and 50 shows it. INVISIBLE keeps the popup's layout
        // space, while GONE collapses the main bar.
        progressBar.setVisibility((1 <= newProgress && newProgress < 100) ? View.VISIBLE: (isPopup ? View.INVISIBLE : View.GONE));
    }

    // Mounts the fullscreen video view into the custom container unless one is already shown.
    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(callback, "callback");
        MainActivity activity = this.activity;
        // A second fullscreen request is refused at once through onCustomViewHidden, so the page
        // is not left waiting.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        ViewGroup container = activity.customContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("customContainer");
            throw null;
        }
        // -1 is MATCH_PARENT, so the video fills the container.
        container.addView(view, new ViewGroup.LayoutParams(-1, -1));
        ViewGroup shownContainer = activity.customContainer;
        if (shownContainer != null) {
            shownContainer.setVisibility(View.VISIBLE);
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("customContainer");
        throw null;
    }
}

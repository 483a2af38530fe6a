package app.download;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obsatra.app.MainActivity;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WebClient extends WebViewClient {
    /**
     * 0 is the main page, and 1 is what kind 0 installs on popups it creates. Any other value gets
     * the forwarding navigation, and 2 also gets font interception.
     */
    public final int kind;
    public final MainActivity activity;

    public WebClient(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        Uri url = webResourceRequest.getUrl();
        switch (this.kind) {
            case 0: {
                String scheme = url.getScheme();
                if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                    // Subframe http(s) loads proceed in place.
                    if (!webResourceRequest.isForMainFrame()) {
                        return false;
                    }
                    // Internal URLs stay in the main WebView.
                    if (mainActivity.isInternalUrl(url)) {
                        return false;
                    }
                    String urlString = url.toString();
                    Intrinsics.checkNotNullExpressionValue(urlString, "toString(...)");
                    // Too many popups open: swallow the navigation
                    if (mainActivity.popupDialogs.size() >= mainActivity.maxPopups) {
                        return true;
                    }
                    // The popup gets the shared settings, a kind-1 client and a chrome client, and
                    // is shown before its URL starts loading.
                    WebView popupView = new WebView(mainActivity);
                    mainActivity.setupWebView(popupView);
                    popupView.setWebViewClient(new WebClient(1, mainActivity));
                    popupView.setWebChromeClient(new ChromeClient(mainActivity, true));
                    mainActivity.showPopupWebView(popupView);
                    popupView.loadUrl(urlString);
                    return true;
                }
                // A null or non-http(s) scheme, such as mailto, goes to `openExternalUrl`, and the
                // WebView does not navigate.
                mainActivity.openExternalUrl(url);
                return true;
            }
            case 1:
                String scheme = url.getScheme();
                // A null scheme also fails both checks, so it is handed off externally. http(s)
                // returns false and loads inside the popup.
                if (!Intrinsics.areEqual(scheme, "http") && !Intrinsics.areEqual(scheme, "https")) {
                    Uri externalUrl = webResourceRequest.getUrl();
                    Intrinsics.checkNotNullExpressionValue(externalUrl, "getUrl(...)");
                    mainActivity.openExternalUrl(externalUrl);
                    return true;
                }
                return false;
            default: {
                String urlString = url.toString();
                Intrinsics.checkNotNullExpressionValue(urlString, "toString(...)");
                // closeGenres runs for every URL, including the ones not loaded.
                mainActivity.closeGenres();
                if (!StringsKt.startsWith(urlString, "app://", false)) {
                    View offlineView = mainActivity.offlineView;
                    if (offlineView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("offlineView");
                        throw null;
                    }
                    offlineView.setVisibility(8);
                    mainActivity.currentUrl = urlString;
                    WebView mainWebView = mainActivity.webView;
                    if (mainWebView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    mainWebView.loadUrl(urlString);
                }
                return true;
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.kind) {
            case 2: {
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                String path = webResourceRequest.getUrl().getPath();
                WebResourceResponse response = null;
                // Serve bundled font resources for requests under /__app_fonts/
                if (path != null && StringsKt.startsWith(path, "/__app_fonts/", false)) {
                    if (StringsKt.startsWith(path, "/__app_fonts/", false)) {
                        // Strips the prefix, so "/__app_fonts/myfont.otf" becomes "myfont.otf".
                        path = path.substring("/__app_fonts/".length());
                        Intrinsics.checkNotNullExpressionValue(path, "substring(...)");
                    }
                    // Drops the last extension, so "myfont.otf" becomes "myfont". A name with no
                    // dot is used whole.
                    String fontName = StringsKt.substringBeforeLast(path, '.', path);
                    // Only names listed in `FONT_NAMES` are served. `getIdentifier` returns 0 when
                    // no font resource has that name, and the request then falls back to a normal
                    // load.
                    if (GenreCatalog.FONT_NAMES.contains(fontName)) {
                        MainActivity mainActivity = this.activity;
                        int identifier = mainActivity.getResources().getIdentifier(fontName, "font", mainActivity.getPackageName());
                        if (identifier != 0) {
                            try {
                                // Lets any origin use the font and allows caching for 86400
                                // seconds (one day).
                                Pair[] headers = {new Pair<>("Access-Control-Allow-Origin", "*"), new Pair<>("Cache-Control", "max-age=86400")};
                                int capacity = MapsKt.mapCapacity(2);
                                Map<String, String> headerMap = new LinkedHashMap<>(capacity);
                                for (int index = 0; index < 2; index++) {
                                    Pair header = headers[index];
                                    headerMap.put((String) header.getFirst(), (String) header.getSecond());
                                }
                                InputStream stream = mainActivity.getResources().openRawResource(identifier);
                                // The MIME type is always "font/otf", whatever the requested
                                // extension, and no encoding is given. The WebView reads the raw
                                // resource stream.
                                response = new WebResourceResponse("font/otf", null, 200, "OK", headerMap, stream);
                            } catch (Exception unused) {
                            }
                        }
                    }
                }
                return response;
            }
            default:
                return super.shouldInterceptRequest(webView, webResourceRequest);
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(webResourceRequest, "request");
                Intrinsics.checkNotNullParameter(webResourceError, "error");
                // Only main-frame failures show the offline view, and subresource errors are
                // ignored.
                if (webResourceRequest.isForMainFrame()) {
                    MainActivity mainActivity = this.activity;
                    SwipeRefreshLayout swipeRefreshLayout = mainActivity.swipeRefresh;
                    if (swipeRefreshLayout != null) {
                        // Stops the pull-to-refresh spinner before showing the offline view.
                        swipeRefreshLayout.setRefreshing(false);
                        View view = mainActivity.offlineView;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("offlineView");
                            throw null;
                        }
                        view.setVisibility(0);
                        MainActivity.rescheduleLoadTimeout(mainActivity);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
                    throw null;
                }
                return;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                MainActivity mainActivity = this.activity;
                // Records the URL at load start, before any redirects finish.
                mainActivity.currentUrl = url;
                View view = mainActivity.offlineView;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("offlineView");
                    throw null;
                }
                view.setVisibility(8);
                // While the calendar is showing, the nav selection is left as it is.
                if (!mainActivity.isCalendarShowing()) {
                    mainActivity.selectNavItem(mainActivity.indexForUrl(url));
                }
                // Clears the series from the previous page, so the favorite button shows no series
                // until polling finds one.
                mainActivity.currentSeries = null;
                mainActivity.updateFavoriteButton();
                // Start polling the new page for series info
                int loadId = mainActivity.pageLoadId + 1;
                mainActivity.pageLoadId = loadId;
                mainActivity.handler.postDelayed(new PageLoadRetryRunnable(loadId, mainActivity), 250L);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                Object found = null;
                // Finds the popup entry that owns this WebView. No match leaves the title
                // unchanged.
                Iterator it = this.activity.popupDialogs.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object next = it.next();
                    if (((PopupViews) next).webView == webView) {
                        found = next;
                        break;
                    }
                }
                PopupViews popupViews = (PopupViews) found;
                TextView titleView = popupViews != null ? popupViews.titleView : null;
                if (titleView != null) {
                    String host = Uri.parse(url).getHost();
                    if (host != null) {
                        url = host;
                    }
                    titleView.setText(url);
                    return;
                }
                return;
            default:
                super.onPageStarted(webView, url, bitmap);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                // Refreshes back and forward buttons whenever the main WebView's history changes.
                this.activity.updateNavButtons();
                return;
            default:
                super.doUpdateVisitedHistory(webView, url, isReload);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(webView, "view");
                MainActivity mainActivity = this.activity;
                // The image-fix script ignores its result, and the background color result goes to
                // `BackgroundColorCallback`. The series-info read here passes no retry callback,
                // so it is a single attempt separate from the polling chain.
                webView.evaluateJavascript(mainActivity.imageFixScript, null);
                webView.evaluateJavascript(mainActivity.backgroundColorScript, new BackgroundColorCallback(webView));
                webView.evaluateJavascript(mainActivity.seriesInfoScript, new WebMessageCallback(mainActivity, webView, null));
                SwipeRefreshLayout swipeRefreshLayout = mainActivity.swipeRefresh;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    mainActivity.updateNavButtons();
                    // Runs after the spinner stops and the nav buttons are updated, both for this
                    // load.
                    MainActivity.rescheduleLoadTimeout(mainActivity);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
                throw null;
            case 1:
                Intrinsics.checkNotNullParameter(webView, "view");
                MainActivity activity = this.activity;
                // Popups get the image fix and background color but no series-info read.
                webView.evaluateJavascript(activity.imageFixScript, null);
                webView.evaluateJavascript(activity.backgroundColorScript, new BackgroundColorCallback(webView));
                return;
            default:
                super.onPageFinished(webView, url);
                return;
        }
    }
}

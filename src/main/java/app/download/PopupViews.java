/*
 * Holds the views of one popup dialog, so entries in `popupDialogs` can be found by their
 * `webView` and have their title and progress updated.
 */
package app.download;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class PopupViews {
    public final Dialog dialog;
    public final ProgressBar progressBar;
    public final TextView titleView;
    public final WebView webView;

    public PopupViews(Dialog dialog, WebView webView, TextView titleView, ProgressBar progressBar) {
        this.dialog = dialog;
        this.webView = webView;
        this.titleView = titleView;
        this.progressBar = progressBar;
    }
}

/*
 * Handles a download started by a web view. For an http or https URL it builds a DownloadRequest
 * from the user agent, the page URL as referer and the URL's cookies, then checks the shared
 * download list for the same file before starting anything. If the web view belongs to an open
 * popup, a task for that popup is posted to the activity's handler. A new file starts at once, or
 * below API 29 waits for the storage permission; a matching earlier item is handed to a posted
 * task with the new request. Any other URL is opened outside the app.
 */
package app.download;

import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.obsatra.app.MainActivity;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;

import app.messaging.TaskRunnable;
import app.tasks.TaskDispatcher;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DownloadStartListener implements DownloadListener {

    public final MainActivity activity;

    public final WebView webView;

    public DownloadStartListener(MainActivity activity, WebView webView){
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Object found;
        MainActivity activity = this.activity;
        WebView webView = this.webView;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(webView, "$wv");
        Intrinsics.checkNotNull(url);
        if (StringsKt.startsWith(url, "http://", false) || StringsKt.startsWith(url, "https://", false)) {
            String userAgentString = userAgent;
            // The user agent passed in is used unless it is null or blank; in those
            // cases the web view's own setting is used.
            if (userAgentString != null) {
                String nonBlank = !StringsKt.isBlank(userAgent) ? userAgent : null;
                if (nonBlank != null) {
                    userAgentString = nonBlank;
                } else {
                    userAgentString = webView.getSettings().getUserAgentString();
                }
            } else {
                userAgentString = webView.getSettings().getUserAgentString();
            }
            String ua = userAgentString;
            Intrinsics.checkNotNull(ua);
            String pageUrl = webView.getUrl();
            // With no page URL the referer falls back to homeUrl; a missing cookie becomes an
            // empty string, so the request never holds null there.
            if (pageUrl == null) {
                pageUrl = activity.homeUrl;
            }
            String referer = pageUrl;
            Intrinsics.checkNotNull(referer);
            String cookie = CookieManager.getInstance().getCookie(url);
            DownloadRequest request = new DownloadRequest(url, ua, contentDisposition, mimeType, referer, cookie == null ? "" : cookie);

            // Find the most recent popup hosting this web view.
            ListIterator popupIterator = activity.popupDialogs.listIterator(activity.popupDialogs.size());
            // Walking backwards from size() means the last matching entry wins; running off the
            // start leaves found null.
            while (true) {
                if (!popupIterator.hasPrevious()) {
                    found = null;
                    break;
                }
                found = popupIterator.previous();
                if (((PopupViews) found).webView == webView) {
                    break;
                }
            }
            PopupViews popup = (PopupViews) found;
            if (popup != null) {
                activity.handler.post(new TaskDispatcher(activity, 5, popup));
            }
            DownloadManager downloadManager = DownloadManager.INSTANCE;
            String guessedName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            Intrinsics.checkNotNullExpressionValue(guessedName, "guessFileName(...)");
            String fileName = DownloadManager.sanitizeFileName(guessedName);
            String lowerName = fileName.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
            // Generic names can't identify a file, so only the URL is matched for them.
            boolean genericName = StringsKt.startsWith(lowerName, "downloadfile", false);
            // For example "downloadfile(2).bin" and "Download" count as generic, while
            // "download.mp4" does not, since the second test catches only the exact name
            // "download".
            if (!genericName) {
                String lowerFileName = fileName.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerFileName, "toLowerCase(...)");
                genericName = lowerFileName.equals("download");
            }
            String baseName = DownloadManager.stripCopySuffix(fileName);
            DownloadItem existing = null;
            // The scan holds DownloadManager.lock and takes the first item whose URL matches or,
            // for non-generic names, whose name matches once stripCopySuffix is applied to both
            // sides; the decision below runs after the lock is released.
            synchronized (DownloadManager.lock) {
                Iterator<?> itemIterator = DownloadManager.items.iterator();
                while (itemIterator.hasNext()) {
                    Object next = itemIterator.next();
                    DownloadItem item = (DownloadItem) next;
                    if (Intrinsics.areEqual(item.url, url) || (!genericName ? DownloadManager.stripCopySuffix(item.name).equals(baseName) : false)) {
                        existing = (DownloadItem) next;
                        break;
                    }
                }
            }
            DownloadItem match = existing;
            if (match == null) {
                // Below API 29 a missing WRITE_EXTERNAL_STORAGE grant (0 is PERMISSION_GRANTED)
                // parks the request in pendingDownload and launches the prompt; this call then
                // returns without starting it.
                if (Build.VERSION.SDK_INT < 29) {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        activity.pendingDownload = request;
                        activity.storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                        return;
                    }
                }
                activity.startDownload(request);
                return;
            }

            // A duplicate is not started here; the existing item and the new request go together
            // to a task posted on the handler.
            activity.handler.post(new TaskRunnable(activity, match, request, 3));
            return;
        }
        // Non-web schemes are parsed and passed to openExternalUrl with no request built and no
        // duplicate check.
        Uri parsed = Uri.parse(url);
        Intrinsics.checkNotNullExpressionValue(parsed, "parse(...)");
        activity.openExternalUrl(parsed);
    }
}

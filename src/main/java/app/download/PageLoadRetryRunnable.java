package app.download;

import android.webkit.WebView;

import com.obsatra.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Polls seriesInfoScript in the main web view for one page load.
 */
public final class PageLoadRetryRunnable implements Runnable {
    public int attempts;
    public final int runId;
    public final MainActivity activity;

    public PageLoadRetryRunnable(int i, MainActivity mainActivity) {
        this.runId = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.activity.pageLoadId;
        int i2 = this.runId;
        // A stale run stops silently. There are at most 40 evaluations (attempts 0 to 39), roughly
        // 250 ms + 39 × 400 ms ≈ 15.9 s plus script time.
        if (i2 == i) {
            int i3 = this.attempts;
            this.attempts = i3 + 1;
            if (i3 < 40) {
                WebView webView = this.activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    webView = null;
                }
                webView.evaluateJavascript(this.activity.seriesInfoScript, new WebMessageCallback(this.activity, webView, new RetryOnLoadCallback(i2, this.activity, this)));
            }
        }
    }
}

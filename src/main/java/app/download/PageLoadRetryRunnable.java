/*
 * Makes one attempt to read series info from the main WebView for a single page load, identified
 * by `runId`. The JavaScript result goes to `WebMessageCallback`, and on failure
 * `RetryOnLoadCallback` reposts this same instance. Polling stops once `pageLoadId` moves on or
 * the attempt limit is reached.
 */
package app.download;

import android.webkit.WebView;

import com.obsatra.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PageLoadRetryRunnable implements Runnable {
    /**
     * Counts runs of this instance and is never reset, because retries repost the same object
     * rather than a new one.
     */
    public int attempts;
    public final int runId;
    public final MainActivity activity;

    public PageLoadRetryRunnable(int runId, MainActivity activity) {
        this.runId = runId;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int currentId = this.activity.pageLoadId;
        int runId = this.runId;
        // A newer page load has raised `pageLoadId`, so a stale run does nothing and its chain
        // ends.
        if (runId == currentId) {
            int attempt = this.attempts;
            this.attempts = attempt + 1;
            // Attempts 0 to 39 evaluate the script, so there are at most 40 evaluations. Later
            // runs only increment the counter.
            if (attempt < 40) {
                WebView webView = this.activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    webView = null;
                }
                webView.evaluateJavascript(this.activity.seriesInfoScript, new WebMessageCallback(this.activity, webView, new RetryOnLoadCallback(runId, this.activity, this)));
            }
        }
    }
}

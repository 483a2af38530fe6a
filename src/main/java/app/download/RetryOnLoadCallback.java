package app.download;

import com.obsatra.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Takes the Boolean from WebMessageCallback. On false it reposts the same retry after 400 ms, but
 * only while runId still equals pageLoadId, so a new page ends the old chain.
 */
public final class RetryOnLoadCallback extends Lambda implements Function1 {
    public final int runId;
    public final MainActivity activity;
    public final PageLoadRetryRunnable retry;

    public RetryOnLoadCallback(int runId, MainActivity activity, PageLoadRetryRunnable retry) {
        super(1);
        this.runId = runId;
        this.activity = activity;
        this.retry = retry;
    }

    @Override
    public final Object invoke(Object handled) {
        if (!((Boolean) handled).booleanValue() && this.runId == this.activity.pageLoadId) {
            this.activity.handler.postDelayed(this.retry, 400L);
        }
        return Unit.INSTANCE;
    }
}

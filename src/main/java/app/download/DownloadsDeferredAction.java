/*
 * Wraps one of two downloads-screen actions as a no-argument function that returns Unit. Kind 0
 * reloads the download list. Any other kind leaves for the main screen, through the same
 * exitToMain that ActionDispatcher calls for back on this screen.
 */
package app.download;

import com.obsatra.app.DownloadsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DownloadsDeferredAction extends Lambda implements Function0 {
    public final DownloadsActivity activity;
    public final int kind;

    public DownloadsDeferredAction(DownloadsActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                DownloadsActivity downloadsActivity = this.activity;
                downloadsActivity.refreshDownloads();
                return Unit.INSTANCE;
            default:
                DownloadsActivity activity = this.activity;
                int i2 = DownloadsActivity.DEFAULT_SORT;
                activity.exitToMain();
                return Unit.INSTANCE;
        }
    }
}

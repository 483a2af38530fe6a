package app.download;

import com.obsatra.app.DownloadsActivity;

import core.Unit;
import functions.CalendarCallback;
import runtime.Lambda;

/**
 * Callback into DownloadsActivity. Kind 0 reloads the download list; any other kind calls
 * exitToMain.
 */
public final class DownloadsDeferredAction extends Lambda implements CalendarCallback {
    public final DownloadsActivity activity;
    public final int kind;

    public DownloadsDeferredAction(DownloadsActivity downloadsActivity, int i) {
        super(0);
        this.kind = i;
        this.activity = downloadsActivity;
    }

    @Override // functions.CalendarCallback
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                DownloadsActivity downloadsActivity = this.activity;
                int i = DownloadsActivity.DEFAULT_SORT;
                downloadsActivity.refreshDownloads();
                return Unit.INSTANCE;
            default:
                DownloadsActivity downloadsActivity2 = this.activity;
                int i2 = DownloadsActivity.DEFAULT_SORT;
                downloadsActivity2.exitToMain();
                return Unit.INSTANCE;
        }
    }
}

package app.download;

import com.obsatra.app.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Retries pinning a widget. Each run keeps start and passes offset + 1, e.g. offset 2 becomes 3.
 */
public final class SettingsDelayedRunnable implements Runnable {
    public final SettingsActivity activity;
    public final Class provider;
    public final int start;
    public final int offset;

    public SettingsDelayedRunnable(SettingsActivity settingsActivity, Class cls, int i, int i2) {
        this.activity = settingsActivity;
        this.provider = cls;
        this.start = i;
        this.offset = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = SettingsActivity.UNUSED_ZERO;
        SettingsActivity settingsActivity = this.activity;
        Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
        Class cls = this.provider;
        Intrinsics.checkNotNullParameter(cls, "$provider");
        settingsActivity.retryPinWidget(this.start, this.offset + 1, cls);
    }
}

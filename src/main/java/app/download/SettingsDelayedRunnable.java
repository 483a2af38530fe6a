/*
 * Runs one more pinned-widget check for provider. run passes initialCount unchanged and attempt +
 * 1 to SettingsActivity.checkPinnedWidget, so a runnable built with attempt 2 asks for attempt 3.
 * The activity and provider must be non-null, which run checks before calling.
 */
package app.download;

import com.obsatra.app.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Checks again for the pinned widget. Each run keeps initialCount and passes attempt + 1.
 */
public final class SettingsDelayedRunnable implements Runnable {
    public final SettingsActivity activity;
    public final Class provider;
    public final int initialCount;
    public final int attempt;

    public SettingsDelayedRunnable(SettingsActivity activity, Class provider, int initialCount, int attempt) {
        this.activity = activity;
        this.provider = provider;
        this.initialCount = initialCount;
        this.attempt = attempt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SettingsActivity settingsActivity = this.activity;
        Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
        Class provider = this.provider;
        Intrinsics.checkNotNullParameter(provider, "$provider");
        settingsActivity.checkPinnedWidget(this.initialCount, this.attempt + 1, provider);
    }
}

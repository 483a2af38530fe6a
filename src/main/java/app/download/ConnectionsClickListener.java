/*
 * Stores a chosen connection count in the "settings" preferences and then refreshes the activity's
 * option views. The constructor captures the activity, the count and the option list that the
 * refresh uses.
 */
package app.download;

import android.view.View;

import com.obsatra.app.SettingsActivity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ConnectionsClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final int connections;
    public final List options;

    public ConnectionsClickListener(SettingsActivity activity, int connections, List options) {
        this.activity = activity;
        this.connections = connections;
        this.options = options;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsActivity settingsActivity = this.activity;
        Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
        List options = this.options;
        Intrinsics.checkNotNullParameter(options, "$options");

        // Keeps the stored value within 1 to 8. For example, 0 is stored as 1 and 12 is stored as
        // 8.
        int clamped = RangesKt.coerceIn(connections, 1, 8);

        // apply() writes to disk asynchronously, so the option refresh below does not wait on
        // storage.
        settingsActivity.getApplicationContext().getSharedPreferences("settings", 0).edit().putInt("connections", clamped).apply();
        SettingsActivity.updateConnectionOptions(settingsActivity, options);
    }
}

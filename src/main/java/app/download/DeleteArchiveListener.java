/*
 * Saves the switch state on every check change as the boolean delete_archive in the settings
 * preferences, using apply so the disk write happens asynchronously.
 */
package app.download;

import android.widget.CompoundButton;

import com.obsatra.app.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteArchiveListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;

    public DeleteArchiveListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SettingsActivity settingsActivity = this.activity;
        Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
        // Mode 0 is MODE_PRIVATE.
        settingsActivity.getApplicationContext().getSharedPreferences("settings", 0).edit().putBoolean("delete_archive", isChecked).apply();
    }
}

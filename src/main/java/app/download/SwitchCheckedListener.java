/*
 * Handles toggles of two linked notification switches in settings. Both modes pass the activity,
 * the store, the shared updating holder and both switches to
 * SettingsActivity.applyNotificationSwitches. Mode 0 sends the new state as the first flag with
 * false as the second; other modes send false first and the new state second. Toggles that arrive
 * while updating is true are dropped.
 */
package app.download;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.obsatra.app.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int which;
    /**
     * A mutable holder, so its value can change after this listener is built. Each toggle reads
     * the current value.
     */
    public final Ref.BooleanRef updating;
    public final SettingsActivity activity;
    public final BookmarkStore store;
    /**
     * Both switches are passed on unchanged, whichever one fired, so the apply call can act on
     * either of them.
     */
    public final SwitchCompat firstSwitch;
    public final SwitchCompat secondSwitch;

    public SwitchCheckedListener(Ref.BooleanRef updating, SettingsActivity activity, BookmarkStore store, SwitchCompat firstSwitch, SwitchCompat secondSwitch, int which) {
        this.which = which;
        this.updating = updating;
        this.activity = activity;
        this.store = store;
        this.firstSwitch = firstSwitch;
        this.secondSwitch = secondSwitch;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.which) {
            case 0:
                Ref.BooleanRef updatingRef = this.updating;
                Intrinsics.checkNotNullParameter(updatingRef, "$updating");
                SettingsActivity settingsActivity = this.activity;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                BookmarkStore bookmarkStore = this.store;
                Intrinsics.checkNotNullParameter(bookmarkStore, "$store");

                // When updating.element is true the toggle does nothing, so switch changes made
                // while the flag is raised do not start another apply.
                if (!updatingRef.element) {
                    // The last argument is false in this mode. Only the new state of the first
                    // flag is passed through.
                    SettingsActivity.applyNotificationSwitches(settingsActivity, bookmarkStore, updatingRef, this.firstSwitch, this.secondSwitch, isChecked, false);
                }
                return;
            default:
                int i2 = SettingsActivity.UNUSED_ZERO;
                Ref.BooleanRef updating = this.updating;
                Intrinsics.checkNotNullParameter(updating, "$updating");
                SettingsActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                BookmarkStore store = this.store;
                Intrinsics.checkNotNullParameter(store, "$store");

                // The same guard as in mode 0, reading the same holder.
                if (!updating.element) {
                    // The mirror of mode 0: the new state goes in the last flag, and the first
                    // flag is false.
                    SettingsActivity.applyNotificationSwitches(activity, store, updating, this.firstSwitch, this.secondSwitch, false, isChecked);
                }
                return;
        }
    }
}

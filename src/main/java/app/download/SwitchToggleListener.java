/*
 * Flips switchView on each click of the view this listener is attached to; every kind calls
 * toggle, so all kinds behave the same. toggle changes the checked state, which fires any
 * OnCheckedChangeListener set on the switch.
 */
package app.download;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.obsatra.app.SettingsActivity;

public final class SwitchToggleListener implements View.OnClickListener {
    public final int kind;
    public final SwitchCompat switchView;

    public SwitchToggleListener(SwitchCompat switchView, int kind) {
        this.kind = kind;
        this.switchView = switchView;
    }


    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                SwitchCompat newAllSwitch = this.switchView;
                newAllSwitch.toggle();
                return;
            case 1:
                SwitchCompat favoritesSwitch = this.switchView;
                int i2 = SettingsActivity.UNUSED_ZERO;
                favoritesSwitch.toggle();
                return;
            default:
                SwitchCompat deleteArchiveSwitch = this.switchView;
                int i3 = SettingsActivity.UNUSED_ZERO;
                deleteArchiveSwitch.toggle();
                return;
        }
    }
}

/*
 * Positive-button handler for three settings dialogs, chosen by kind, with payload cast to match.
 * Kind 0 takes an UpdateInfo and starts installing it. Kind 1 takes an UpdateInfo and sends the
 * user to allow installs from this app. Any other kind takes a widget provider Class and requests
 * pinning it. A payload of the wrong type fails with ClassCastException only on click.
 */
package app.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obsatra.app.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final Object payload;
    public final int kind;

    public SettingsDialogListener(SettingsActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        Object payload = this.payload;
        SettingsActivity settingsActivity = this.activity;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                UpdateInfo updateInfo = (UpdateInfo) payload;
                Intrinsics.checkNotNullParameter(updateInfo, "$info");
                settingsActivity.startUpdateInstall(updateInfo);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                UpdateInfo pendingInfo = (UpdateInfo) payload;
                Intrinsics.checkNotNullParameter(pendingInfo, "$info");
                // The info is stored on the activity so it is still available when the user comes
                // back from the system settings screen.
                settingsActivity.pendingUpdateInfo = pendingInfo;
                // The package: URI opens the install-unknown-apps page for this app only, not the
                // general list.
                settingsActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + settingsActivity.getPackageName())));
                return;
            default:
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                Class provider = (Class) payload;
                Intrinsics.checkNotNullParameter(provider, "$provider");
                settingsActivity.requestPinWidget(provider);
                return;
        }
    }
}

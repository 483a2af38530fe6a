/*
 * Reads the installer status extra, which defaults to 1 when absent, and picks the outcome. For -1
 * it starts the embedded confirmation intent, and for 0 it does nothing. For 3 and 5 it shows
 * fixed toasts. Every other value, including the default, shows a failure toast with the
 * installer's message.
 */
package com.obsatra.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

/**
 * Receives the result of a [android.content.pm.PackageInstaller] session.
 * When the install returns
 * [android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION] we launch
 * the user-confirmation activity; cancellations and failures are shown as a toast.
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
        if (status == -1) {
            Intent confirmIntent;
            // From API 34 the typed getParcelableExtra is used. Older versions use the untyped
            // form with an instanceof check, so an extra that is not an Intent gives null and
            // nothing starts.
            if (Build.VERSION.SDK_INT >= 34) {
                confirmIntent = intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
            } else {
                Object extraValue = intent.getParcelableExtra("android.intent.extra.INTENT");
                confirmIntent = extraValue instanceof Intent ? (Intent) extraValue : null;
            }
            if (confirmIntent != null) {
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity
                // from a receiver's context.
                confirmIntent.addFlags(268435456);
                try {
                    // Any exception from the launch is swallowed, so the user then sees nothing.
                    context.startActivity(confirmIntent);
                } catch (Exception e) {
                }
            }
        } else if (status == 0) {
            // installed successfully: nothing to show
        } else {
            if (status == 3) {
                // Toast duration 0 is short, and 1, used below, is long.
                Toast.makeText(context, "Update cancelled", 0).show();
            } else if (status != 5) {
                String statusMessage = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                // When the installer gives no message, fixed text is used instead.
                Toast.makeText(context, "Update failed: ".concat(statusMessage == null ? "Installation failed" : statusMessage), 1).show();
            } else {
                Toast.makeText(context, "The new version is signed with a different key. Uninstall the app and install the new version manually.", 1).show();
            }
        }
    }
}

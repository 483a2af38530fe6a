/*
 * One-argument callbacks for the update flow on the settings screen, chosen by kind. Kind 0
 * handles the final result of a check, kind 1 handles a result that only refreshes the status
 * line, and any other kind shows download progress. Every branch touches views only when the
 * activity is not destroyed, so a result that arrives after the screen has closed changes nothing
 * visible.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.obsatra.app.SettingsActivity;
import com.obsatra.app.R;

public final class SettingsResultHandler extends Lambda implements Function1 {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsResultHandler(SettingsActivity activity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        int kind = this.kind;
        SettingsActivity settingsActivity = this.activity;
        switch (kind) {
            case 0:
                UpdateResult updateResult = (UpdateResult) value;
                Intrinsics.checkNotNullParameter(updateResult, "result");
                // installing is cleared before the destroyed check, so the flag is reset even when
                // no view is updated.
                settingsActivity.installing = false;
                if (!settingsActivity.isDestroyed()) {
                    settingsActivity.showUpdateStatus();
                    // Available opens the update dialog, Idle reports that this is the latest
                    // version, and ErrorResult shows its message; any other result only refreshes
                    // the status.
                    if (updateResult instanceof Available) {
                        settingsActivity.showUpdateDialog(((Available) updateResult).info);
                    } else if (updateResult instanceof Idle) {
                        String message = settingsActivity.getString(R.string.settings_latest_version);
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        settingsActivity.showToast(message);
                    } else if (updateResult instanceof ErrorResult) {
                        settingsActivity.showToast("Could not check for updates: " + ((ErrorResult) updateResult).message);
                    }
                }
                return Unit.INSTANCE;
            case 1:
                Intrinsics.checkNotNullParameter((UpdateResult) value, "it");
                // Skipped while installing is set, so a passive result does not overwrite the
                // status during an install.
                if (!settingsActivity.isDestroyed() && !settingsActivity.installing) {
                    settingsActivity.showUpdateStatus();
                }
                return Unit.INSTANCE;
            default:
                // value arrives as a Number; for example, 42 is formatted into the
                // settings_update_downloading text.
                int percent = ((Number) value).intValue();
                if (!settingsActivity.isDestroyed()) {
                    String status = settingsActivity.getString(R.string.settings_update_downloading, Integer.valueOf(percent));
                    Intrinsics.checkNotNullExpressionValue(status, "getString(...)");
                    settingsActivity.setStatusText(status, true);
                }
                return Unit.INSTANCE;
        }
    }
}

/*
 * Routes a dialog's cancel event to MainActivity.dismissPopup for the PopupViews entry captured
 * when the listener was built.
 */
package app.download;

import android.content.DialogInterface;

import com.obsatra.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class CancelDismissListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final PopupViews entry;

    public CancelDismissListener(MainActivity activity, PopupViews entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        PopupViews entry = this.entry;
        Intrinsics.checkNotNullParameter(entry, "$entry");
        // Both captured references are checked first, so a null one fails here with
        // NullPointerException.
        activity.dismissPopup(entry);
    }
}

package app.download;

import android.content.DialogInterface;
import android.content.Intent;

import com.obsatra.app.DownloadsActivity;
import com.obsatra.app.MainActivity;
import com.obsatra.app.SettingsActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Dialog button handler. The payload type depends on `kind`: 0 takes a download id String, 1 takes
 * the MainActivity, and any other value takes a SyncCallback. A mismatched payload fails with
 * ClassCastException only when the button is pressed.
 */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;

    public DialogConfirmListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }


    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                int i3 = DownloadsActivity.DEFAULT_SORT;
                String id = (String) payload;
                Intrinsics.checkNotNullParameter(id, "$id");
                DownloadManager.INSTANCE.removeDownload(id);
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) payload;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                // Opens settings with start_update=true.
                mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class).putExtra("start_update", true));
                return;
            default:
                int i5 = MainActivity.NO_FLAGS;
                Function0 onConfirm = (Function0) payload;
                Intrinsics.checkNotNullParameter(onConfirm, "$onYes");
                onConfirm.invoke();
                return;
        }
    }
}

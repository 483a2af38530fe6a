/*
 * Click handler for the downloads screen; which picks the action. 0 exits to the main screen, 1
 * opens a sort popup, 2 asks for confirmation before clearing finished downloads, and any other
 * value opens navigation. The sort popup reads and marks the current "downloads_sort" preference
 * and passes the choice to SortMenuListener in mode 0. The dialog's confirming button is handled
 * by ClearCompletedListener.
 */
package app.download;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.obsatra.app.DownloadsActivity;
import com.obsatra.app.R;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;
import nav.Navigation;

public final class DownloadsClickListener implements View.OnClickListener {
    public final int which;
    public final DownloadsActivity activity;

    public DownloadsClickListener(DownloadsActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DownloadsActivity downloadsActivity = this.activity;
        switch (this.which) {
            case 0:
                Intrinsics.checkNotNullParameter(downloadsActivity, "this$0");
                downloadsActivity.exitToMain();
                return;
            case 1:
                Intrinsics.checkNotNullParameter(downloadsActivity, "this$0");
                // Defaults to 0 when no sort has been saved. The menu item ids 0 to 2 below are
                // the same values that SortMenuListener stores.
                int currentSort = downloadsActivity.getApplicationContext().getSharedPreferences("settings", 0).getInt("downloads_sort", 0);
                PopupMenu popupMenu = new PopupMenu(downloadsActivity, downloadsActivity.findViewById(R.id.subtitle));
                popupMenu.getMenu().add(0, 0, 0, R.string.sort_newest);
                popupMenu.getMenu().add(0, 1, 1, R.string.sort_oldest);
                popupMenu.getMenu().add(0, 2, 2, R.string.sort_alpha);
                // The group is exclusive, so checking the current sort unchecks the others.
                popupMenu.getMenu().setGroupCheckable(0, true, true);
                MenuItem selectedItem = popupMenu.getMenu().findItem(currentSort);
                // A stored value outside 0 to 2 finds no item, and no entry is shown as checked.
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
                popupMenu.setOnMenuItemClickListener(new SortMenuListener(downloadsActivity, 0));
                popupMenu.show();
                return;
            case 2:
                Intrinsics.checkNotNullParameter(downloadsActivity, "this$0");
                AlertDialog.Builder builder = new AlertDialog.Builder(downloadsActivity);
                builder.setTitle("Clear all?");
                builder.setMessage("All finished downloads will be removed from this list.\n\nThe files stay in Download/ObsaTra.");
                ClearCompletedListener clearCompletedListener = new ClearCompletedListener();
                builder.setPositiveButton("Clear all", clearCompletedListener);
                // A null listener on Cancel only dismisses the dialog and leaves the list
                // untouched.
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return;
            default:
                Intrinsics.checkNotNullParameter(downloadsActivity, "this$0");
                Navigation.open(downloadsActivity);
                return;
        }
    }
}

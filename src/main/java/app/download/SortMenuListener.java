/*
 * Handles a choice in a sort popup by storing the picked menu item id as the sort preference of
 * one of two screens. Mode 0 treats the host as a DownloadsActivity: it saves "downloads_sort",
 * empties lastKeys and refreshes. Any other mode treats the host as a MainActivity: it saves
 * "my_series_sort", sets sortedAlphabetically, and refreshes the label and the list. The host must
 * be the type its mode expects, or the cast throws.
 */
package app.download;

import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.obsatra.app.DownloadsActivity;
import com.obsatra.app.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SortMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final int which;
    public final AppCompatActivity activity;

    public SortMenuListener(AppCompatActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        AppCompatActivity host = this.activity;
        switch (this.which) {
            case 0:
                DownloadsActivity downloadsActivity = (DownloadsActivity) host;
                Intrinsics.checkNotNullParameter(downloadsActivity, "this$0");
                // The item id is stored as is, so ids 0 to 2 from the downloads popup become the
                // saved sort value.
                int selectedId = menuItem.getItemId();
                downloadsActivity.getApplicationContext().getSharedPreferences("settings", 0).edit().putInt("downloads_sort", selectedId).apply();
                // lastKeys is emptied first, so refreshDownloads runs with an empty lastKeys
                // instead of the keys from the previous order.
                downloadsActivity.lastKeys = CollectionsKt.emptyList();
                downloadsActivity.refreshDownloads();
                // Returning true tells PopupMenu the click was handled.
                return true;
            default:
                MainActivity mainActivity = (MainActivity) host;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                int seriesSort = menuItem.getItemId();
                mainActivity.getApplicationContext().getSharedPreferences("settings", 0).edit().putInt("my_series_sort", seriesSort).apply();
                // sortedAlphabetically is true only when item id 1 is picked.
                mainActivity.sortedAlphabetically = menuItem.getItemId() == 1;
                // The label is updated before the list refresh, and both read the preference and
                // flag just written.
                mainActivity.updateSortLabel();
                mainActivity.refreshFavorites();
                return true;
        }
    }
}

/*
 * Click listener for a favorite series row, with the action chosen by kind. Kind 0 marks the
 * series as seen up to its last episode in the bookmark store, closes favorites, hides the offline
 * view and loads the series URL in the main WebView. Any other kind removes the series from
 * favorites, then refreshes the list and the favorite button.
 */
package app.download;

import android.view.View;
import android.webkit.WebView;

import com.obsatra.app.MainActivity;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public final class ClickHandler implements View.OnClickListener {
    /**
     * 0 opens the series; every other value removes it.
     */
    public final int kind;
    public final MainActivity activity;
    public final Series series;

    public ClickHandler(MainActivity activity, Series series, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.series = series;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                Series series = this.series;
                Intrinsics.checkNotNullParameter(activity, "");
                Intrinsics.checkNotNullParameter(series, "");
                BookmarkStore store = activity.getFavorites();
                int id = series.id;
                store.getClass();
                // Reading and saving under BookmarkStore.LOCK keeps another writer from changing
                // the list between getAll and save.
                synchronized (BookmarkStore.LOCK) {
                    ArrayList list = store.getAll();
                    if (!list.isEmpty()) {
                        Iterator it = list.iterator();
                        while (true) {
                            if (!it.hasNext()) break;
                            Object next = it.next();
                            Series item = (Series) next;
                            // Marks the series as seen up to its last episode
                            if (item.id == id && !Intrinsics.areEqual(item.seen, item.last)) {
                                // Builds a new list in the same order with matching entries
                                // replaced. The save runs only when an entry still lags behind its
                                // last episode, so a series that is already caught up causes no
                                // write.
                                ArrayList updated = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                                Iterator iterator = list.iterator();
                                while (iterator.hasNext()) {
                                    Series entry = (Series) iterator.next();
                                    if (entry.id == id) {
                                        // Copies the entry with entry.last as its new seen value;
                                        // every entry with this id is updated, not only the first.
                                        entry = Series.copy(entry, null, null, 0L, null, null, null, entry.last, 0L, 767);
                                    }
                                    updated.add(entry);
                                }
                                store.save(updated);
                                // Stops scanning after the single save.
                                break;
                            }
                        }
                    }
                }
                activity.closeFavorites();
                View offlineView = activity.offlineView;
                if (offlineView == null) {
                    // Kotlin lateinit access: an unset view throws here instead of returning null.
                    Intrinsics.throwUninitializedPropertyAccessException("offlineView");
                    throw null;
                }
                offlineView.setVisibility(8);
                // currentUrl is updated before the load, so the activity records the page it is
                // about to show.
                String url = activity.currentUrl = series.url;
                WebView webView = activity.webView;
                if (webView != null) {
                    webView.loadUrl(url);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            }
            default: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "");
                Series series = this.series;
                Intrinsics.checkNotNullParameter(series, "");
                // Removal needs no seen-state change; the list and the favorite button are redrawn
                // right away so they reflect the removal.
                activity.getFavorites().remove(series.id);
                activity.refreshFavorites();
                activity.updateFavoriteButton();
                return;
            }
        }
    }
}

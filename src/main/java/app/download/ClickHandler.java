package app.download;

import android.view.View;
import android.webkit.WebView;

import com.obsatra.app.MainActivity;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Series episode;

    public ClickHandler(MainActivity activity, Series episode, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                Series series = this.episode;
                int flags = MainActivity.NO_FLAGS;
                Intrinsics.checkNotNullParameter(activity, "");
                Intrinsics.checkNotNullParameter(series, "");
                BookmarkStore store = activity.getFavorites();
                int i = series.id;
                store.getClass();
                synchronized (BookmarkStore.LOCK) {
                    ArrayList list = store.getAll();
                    if (!list.isEmpty()) {
                        Iterator it = list.iterator();
                        while (true) {
                            if (!it.hasNext()) break;
                            Object next = it.next();
                            Series s = (Series) next;
                            // Marks the series as seen up to its last episode
                            if (s.id == i && !Intrinsics.areEqual(s.seen, s.last)) {
                                ArrayList list2 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
                                Iterator it2 = list.iterator();
                                while (it2.hasNext()) {
                                    Series s2 = (Series) it2.next();
                                    if (s2.id == i) {
                                        s2 = Series.copy(s2, null, null, 0L, null, null, null, s2.last, 0L, 767);
                                    }
                                    list2.add(s2);
                                }
                                store.save(list2);
                                break;
                            }
                        }
                    }
                }
                activity.closeFavorites();
                View view2 = activity.offlineView;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("offlineView");
                    throw null;
                }
                view2.setVisibility(8);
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
                int flags = MainActivity.NO_FLAGS;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "");
                Series series = this.episode;
                Intrinsics.checkNotNullParameter(series, "");
                activity.getFavorites().remove(series.id);
                activity.refreshFavorites();
                activity.updateFavoriteButton();
                return;
            }
        }
    }
}

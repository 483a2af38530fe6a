/*
 * Runs one of three zero-argument actions on MainActivity, chosen by `kind`. Kind 0 reloads the
 * current page, and kind 1 returns a new `BookmarkStore` on every call. Any other kind refreshes
 * the favorites list only when `favoritesView` is visible.
 */
package app.download;

import android.view.View;

import com.obsatra.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MainActivityAction extends Lambda implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityAction(int kind, MainActivity activity) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        int kind = this.kind;
        boolean visible = false;
        View view = null;
        switch (kind) {
            case 0:
                mainActivity.reloadCurrentPage();
                return Unit.INSTANCE;
            case 1:
                // Builds a new store on each call, so callers that need one shared instance must
                // cache the result.
                return new BookmarkStore(mainActivity);
            default:
                View favoritesView = mainActivity.favoritesView;
                if (favoritesView == null) {
                    // This call always throws, so `view` is never dereferenced while null.
                    Intrinsics.throwUninitializedPropertyAccessException("favoritesView");
                } else {
                    view = favoritesView;
                }
                // 0 is `View.VISIBLE`, so a hidden or gone favorites view skips the refresh.
                if (view.getVisibility() == 0) {
                    visible = true;
                }
                if (visible) {
                    mainActivity.refreshFavorites();
                }
                return Unit.INSTANCE;
        }
    }
}

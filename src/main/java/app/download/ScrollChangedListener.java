/*
 * Shows the favorites alphabet bar whenever anything in the observed view tree scrolls, but only
 * if the bar reports itself available and the favorites screen is visible.
 */
package app.download;

import android.view.View;
import android.view.ViewTreeObserver;

import com.obsatra.app.AlphaScrollBar;
import com.obsatra.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {

    public final MainActivity activity;

    public ScrollChangedListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onScrollChanged() {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        AlphaScrollBar alphaScrollBar = activity.favAlpha;
        if (alphaScrollBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("favAlpha");
            throw null;
        }
        if (alphaScrollBar.getAvailable()) {
            View view = activity.favoritesView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("favoritesView");
                throw null;
            }
            // 0 is View.VISIBLE; favAlpha and favoritesView must already be set, or an
            // UninitializedPropertyAccessException is thrown.
            if (view.getVisibility() == 0) {
                activity.showAlphaBar();
            }
        }
    }
}

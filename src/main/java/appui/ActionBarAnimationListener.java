/*
 * Runs the cleanup that follows an action bar animation, choosing the work by the kind fixed at
 * construction. Kind 0 finishes a hide: it resets translations, takes the container out of layout,
 * clears the running animation, delivers any deferred action mode destroy and asks the overlay
 * layout to reapply insets. Any other kind only clears the running animation and requests a new
 * layout of the container.
 */
package appui;

import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import java.util.WeakHashMap;

import actionmode.ModeCallback;

import coreview.ViewAnimationListener;
import coreview.ViewCompat;
import coreview.ViewInsetsApi;

public final class ActionBarAnimationListener extends ViewAnimationListener {
    public final int kind;
    public final DecorActionBar owner;

    public ActionBarAnimationListener(DecorActionBar bar, int i) {
        super();
        this.kind = i;
        this.owner = bar;
    }

    @Override
    public final void onAnimationEnd() {
        DecorActionBar bar = this.owner;
        switch (this.kind) {
            case 0:
                // Translations are reset only when the content view was animated along with the
                // container, and only if that view exists.
                if (bar.contentAnimated) {
                    View view = bar.contentView;
                    if (view != null) {
                        view.setTranslationY(0.0f);
                        bar.container.setTranslationY(0.0f);
                    }
                }
                // 8 is View.GONE, so the hidden container no longer takes space.
                bar.container.setVisibility(8);
                bar.container.setTransitioning(false);
                bar.runningAnimation = null;
                // A destroy that ActionModeImpl.finish postponed while deferModeDestroy was set is
                // delivered here. Both fields are then cleared so it runs once.
                ModeCallback modeCallback = bar.deferredModeCallback;
                if (modeCallback != null) {
                    modeCallback.onDestroyMode(bar.deferredMode);
                    bar.deferredMode = null;
                    bar.deferredModeCallback = null;
                }
                ActionBarOverlayLayout actionBarOverlayLayout = bar.overlayLayout;
                if (actionBarOverlayLayout != null) {
                    WeakHashMap animatorMap = ViewCompat.sViewPropertyAnimatorMap;
                    ViewInsetsApi.requestApplyInsets(actionBarOverlayLayout);
                    return;
                }
                return;
            default:
                bar.runningAnimation = null;
                bar.container.requestLayout();
                return;
        }
    }
}

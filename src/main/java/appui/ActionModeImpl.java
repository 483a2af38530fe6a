/*
 * Implements an action mode shown in the owning DecorActionBar's context view. Title, subtitle,
 * custom view and the title-optional state are read from and written to that view, while items
 * live in an OptionsMenu built here. Item clicks and preparation go to the ModeCallback. On
 * finish, the destroy call goes to the callback directly or, when the owner defers it, is left
 * with the owner for ActionBarAnimationListener to deliver after the hide. After finish the
 * callback is null, so later menu events do nothing.
 */
package appui;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

import actionmode.BaseActionMode;
import actionmode.ModeCallback;
import actionmode.ModeMenuInflater;

import menus.MenuCallback;
import menus.OptionsMenu;

import support.SupportModeCallback;

import widgets.ActionMenuPresenter;

public final class ActionModeImpl extends BaseActionMode implements MenuCallback {
    /**
     * This is held weakly so the mode does not keep its custom view alive. It stays null until
     * setCustomView is called.
     */
    public WeakReference customView;
    public final Context context;
    public ModeCallback callback;
    public final OptionsMenu menu;
    public final DecorActionBar owner;

    public ActionModeImpl(DecorActionBar bar, Context context, SupportModeCallback modeCallback) {
        this.owner = bar;
        this.context = context;
        this.callback = modeCallback;
        OptionsMenu newMenu = new OptionsMenu(context);
        newMenu.defaultShowAsAction = 1;
        this.menu = newMenu;
        // Registering this object routes item selection and menu mode changes to
        // onMenuItemSelected and onMenuModeChange.
        this.menu.callback = this;
    }

    @Override
    public final void finish() {
        DecorActionBar owner = this.owner;
        // Only the owner's current mode acts. A second call, or a call on a replaced mode, finds a
        // different actionMode and returns without effect.
        if (owner.actionMode == this) {
            // When deferring, the owner keeps this mode and its callback until the hide animation
            // ends.
            if (owner.deferModeDestroy) {
                owner.deferredMode = this;
                owner.deferredModeCallback = this.callback;
            } else {
                this.callback.onDestroyMode(this);
            }
            // With the callback cleared, onMenuItemSelected returns false and onMenuModeChange
            // skips its work.
            this.callback = null;
            owner.animateToMode(false);
            ActionBarContextView actionBarContextView = owner.contextView;
            // When the context view has no close view, its mode state is cleared here at once.
            if (actionBarContextView.mClose == null) {
                actionBarContextView.killMode();
            }
            // Restores the owner's own hide-on-scroll setting now that the mode is gone.
            owner.overlayLayout.setHideOnContentScrollEnabled(owner.hideOnContentScroll);
            owner.actionMode = null;
        }
    }

    @Override
    public final View getCustomView() {
        WeakReference weakReference = this.customView;
        return weakReference != null ? (View) weakReference.get() : null;
    }

    @Override
    public final OptionsMenu getMenu() {
        return this.menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // A new inflater bound to the mode's context is created on every call.
        return new ModeMenuInflater(this.context);
    }

    @Override
    public final CharSequence getSubtitle() {
        return this.owner.contextView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return this.owner.contextView.getTitle();
    }

    @Override
    public final void onMenuModeChange(OptionsMenu changedMenu) {
        if (this.callback != null) {
            // A non-null callback means the mode is still active. Prepare is re-run, then the
            // overflow menu is opened if a presenter exists.
            invalidate();
            ActionMenuPresenter actionMenuPresenter = this.owner.contextView.mActionMenuPresenter;
            if (actionMenuPresenter != null) {
                actionMenuPresenter.showOverflowMenu();
            }
        }
    }

    @Override
    public final boolean onMenuItemSelected(OptionsMenu selectedMenu, MenuItem menuItem) {
        ModeCallback modeCallback = this.callback;
        if (modeCallback != null) {
            return modeCallback.onModeItemClicked(this, menuItem);
        }
        return false;
    }

    @Override
    public final void invalidate() {
        if (this.owner.actionMode == this) {
            OptionsMenu currentMenu = this.menu;
            // Item updates are paused so that all changes made in onPrepareMode apply together.
            // The finally block resumes them even if the callback throws.
            currentMenu.stopItemUpdates();
            try {
                this.callback.onPrepareMode(this, currentMenu);
            } finally {
                currentMenu.resumeItemUpdates();
            }
        }
    }

    @Override
    public final boolean isTitleOptional() {
        return this.owner.contextView.mTitleOptional;
    }

    @Override
    public final void setCustomView(View view) {
        this.owner.contextView.setCustomView(view);
        // The view is handed to the context view first, and only a weak reference is kept here.
        this.customView = new WeakReference<>(view);
    }

    @Override
    public final void setSubtitleRes(int i) {
        // The resource is resolved through the owner's context, not this mode's context.
        setSubtitle(this.owner.context.getResources().getString(i));
    }

    @Override
    public final void setSubtitle(CharSequence charSequence) {
        this.owner.contextView.setSubtitle(charSequence);
    }

    @Override
    public final void setTitleRes(int i) {
        setTitle(this.owner.context.getResources().getString(i));
    }

    @Override
    public final void setTitle(CharSequence charSequence) {
        this.owner.contextView.setTitle(charSequence);
    }

    @Override
    public final void setTitleOptionalHint(boolean z) {
        // The hint is stored on the base mode and forwarded to the context view.
        this.titleOptionalHint = z;
        this.owner.contextView.setTitleOptional(z);
    }
}

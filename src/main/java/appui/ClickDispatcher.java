/*
 * Serves as one click listener for three roles, chosen by kind. Kind 0 handles a
 * DialogController's buttons, kind 1 finishes an action mode, and any other kind collapses a
 * Toolbar's expanded action view. The payload is cast to the type its kind expects, so a
 * mismatched pair fails with ClassCastException at click time.
 */
package appui;

import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import actionmode.BaseActionMode;

import menus.MenuEntry;

import widgets.IconRenderer;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object payload;

    public ClickDispatcher(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                DialogController controller = (DialogController) this.payload;
                Message message = null;
                // Each clicked view is matched to its button. Message.obtain makes a copy, so the
                // stored message can be sent again on later clicks.
                if (view == controller.firstButton && controller.firstButtonMessage != null) {
                    message = Message.obtain(controller.firstButtonMessage);
                } else if (view == controller.secondButton && controller.secondButtonMessage != null) {
                    message = Message.obtain(controller.secondButtonMessage);
                } else if (view == controller.thirdButton && controller.thirdButtonMessage != null) {
                    message = Message.obtain(controller.thirdButtonMessage);
                }
                if (message != null) {
                    message.sendToTarget();
                }
                // This message, with what 1 and the dialog interface, is sent on every click,
                // whether or not a button message was found.
                controller.handler.obtainMessage(1, controller.dialogInterface).sendToTarget();
                return;
            case 1:
                ((BaseActionMode) this.payload).finish();
                return;
            default:
                MenuEntry item;
                Toolbar toolbar = (Toolbar) this.payload;
                IconRenderer iconRenderer = toolbar.mExpandedMenuPresenter;
                // When there is no presenter or no expanded item, the click does nothing.
                if (iconRenderer == null) {
                    item = null;
                } else {
                    item = iconRenderer.expandedItem;
                }
                if (item != null) {
                    item.collapseActionView();
                    return;
                }
                return;
        }
    }
}

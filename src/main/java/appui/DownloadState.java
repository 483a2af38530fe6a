/*
 * Adapts a KeyEventHost to KeyEventHandler by passing each key event to dispatchKeyEventToSuper
 * and returning its result unchanged.
 */
package appui;

import android.view.KeyEvent;

import coreview.KeyEventHandler;

public final class DownloadState implements KeyEventHandler {
    public final KeyEventHost delegate;

    public DownloadState(KeyEventHost host) {
        this.delegate = host;
    }

    @Override
    public final boolean handleKeyEvent(KeyEvent keyEvent) {
        return this.delegate.dispatchKeyEventToSuper(keyEvent);
    }
}

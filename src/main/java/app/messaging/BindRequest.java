/*
 * Pairs an intent delivered over a bind with a callback that is completed once the intent has been
 * handled.
 */
package app.messaging;

import android.content.Intent;

import async.RpcCallback;

public final class BindRequest {
    public final Intent intent;
    public final RpcCallback completionSource = new RpcCallback();

    public BindRequest(Intent intent) {
        this.intent = intent;
    }
}

/*
 * Binder through which a caller in the same app hands an intent to the owning service. The intent
 * is processed on that service's executor, and a listener that holds the original request is
 * attached to the completion of that work.
 */
package app.messaging;

import android.content.Intent;
import android.os.Binder;
import android.os.Process;
import android.util.Log;

import async.RpcCallback;
import binding.ClientHolder;
import callbacks.IndexedCallback;
import executors.InlineExecutor;

public final class MessageBinder extends Binder {
    public final ClientHolder clientHolder;

    public MessageBinder(ClientHolder clientHolder) {
        this.clientHolder = clientHolder;
    }

    public final void deliverIntent(BindRequest request) {
        // Rejects any caller whose uid differs from this process's uid.
        if (Binder.getCallingUid() != Process.myUid()) {
            throw new SecurityException("Binding only allowed within app");
        }
        if (Log.isLoggable("FirebaseMessaging", 3)) {
            Log.d("FirebaseMessaging", "service received new intent via bind strategy");
        }
        Intent intent = request.intent;
        // The holder's owner must be an IntentHandlerService, or this cast throws. The getClass
        // call that follows throws NullPointerException here if the owner is null.
        IntentHandlerService service = (IntentHandlerService) this.clientHolder.owner;
        service.getClass();
        final RpcCallback rpc = new RpcCallback();
        service.executor.execute(new TaskRunnable(service, intent, rpc, 0));
        // The listener runs inline on whichever thread completes the task and receives the
        // original request.
        rpc.task.addOnCompleteListener(new InlineExecutor(), new IndexedCallback(8, request));
    }
}

/*
 * Task continuation that retries delivery through a service bind. When the platform check passes
 * and the finished task's outcome is the integer 402, it returns a new bind-and-send task.
 * Otherwise it returns the task it was given.
 */
package app.messaging;

import android.content.Context;
import android.content.Intent;

import async.PendingTask;
import async.TaskContinuation;
import delegates.ProviderDelegate;
import executors.InlineExecutor;
import platform.PlatformSupport;

public final class ContinuationFallback implements TaskContinuation {
   public final Context context;
   public final Intent intent;
   public final boolean useFallback;

   public ContinuationFallback(Context context, Intent intent, boolean useFallback) {
      this.context = context;
      this.intent = intent;
      this.useFallback = useFallback;
   }

   @Override
   public final Object then(PendingTask task) {
      // The outcome is only read when the platform check passes; it is then unboxed from Integer,
      // so a null or non-Integer outcome throws.
      if (PlatformSupport.isSupported() && ((Integer) task.getOutcome()).intValue() == 402) {
         Intent intent = this.intent;
         boolean useFallback = this.useFallback;
         task = ServiceConnector.bindAndSend(context, intent, useFallback).chain(new InlineExecutor(), new ProviderDelegate(3));
      }
      return task;
   }
}

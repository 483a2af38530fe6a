/*
 * Maps three broadcast actions onto DownloadManager calls for the download named by the "id"
 * extra: cancel removes it, pause pauses it, and cancel-extract cancels its task. The manager is
 * initialised with the context on every broadcast before anything else. An intent without an id,
 * without an action or with any other action does nothing more.
 */
package com.obsatra.app;

import app.download.DownloadManager;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DownloadActionReceiver extends BroadcastReceiver {
  @Override // android.content.BroadcastReceiver
  public final void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    DownloadManager.INSTANCE.init(context);
    String id = intent.getStringExtra("id");
    if (id == null) {
      return;
    }
    String action = intent.getAction();
    if (action != null) {
      switch (action) {
        case "com.obsatra.app.DL_CANCEL":
          DownloadManager.removeDownload(id);
          return;
        case "com.obsatra.app.DL_PAUSE":
          DownloadManager.pauseDownload(id);
          return;
        case "com.obsatra.app.DL_CANCEL_EXTRACT":
          DownloadManager.cancelTask(id);
          return;
        default:
          return;
      }
    }
  }
}

/*
 * Supplies the series widget's list with a MySeriesWidgetFactory built on the application context,
 * using the widget id from the adapter intent, or 0 when the intent has none.
 */
package com.obsatra.app;

import app.download.MySeriesWidgetFactory;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public final class MySeriesWidgetService extends RemoteViewsService {
  @Override // android.widget.RemoteViewsService
  public final RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
    Intrinsics.checkNotNullParameter(intent, "intent");
    Context applicationContext = getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
    return new MySeriesWidgetFactory(applicationContext, intent.getIntExtra("appWidgetId", 0));
  }
}

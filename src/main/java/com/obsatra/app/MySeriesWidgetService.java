package com.obsatra.app;

import app.download.AgendaWidgetFactory;

import a2.d_2;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public final class MySeriesWidgetService extends RemoteViewsService {
  @Override // android.widget.RemoteViewsService
  public final RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
    d_2.e(intent, "intent");
    Context applicationContext = getApplicationContext();
    d_2.d(applicationContext, "getApplicationContext(...)");
    // Same id handling as the calendar service. 0 is used when the extra is missing.
    return new AgendaWidgetFactory(applicationContext, intent.getIntExtra("appWidgetId", 0));
  }
}

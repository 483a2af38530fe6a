package com.obsatra.app;

import app.download.AgendaWidgetFactory2;

import a2.d_2;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public final class CalendarWidgetService extends RemoteViewsService {
  public static final int defaultWidgetId = 0;

  @Override // android.widget.RemoteViewsService
  public final RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
    d_2.e(intent, "intent");
    Context applicationContext = getApplicationContext();
    d_2.d(applicationContext, "getApplicationContext(...)");
    // The widget id comes from the extra set in onUpdate. It is 0 when the extra is absent.
    return new AgendaWidgetFactory2(applicationContext, intent.getIntExtra("appWidgetId", 0));
  }
}

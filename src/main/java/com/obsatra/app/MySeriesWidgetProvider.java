/*
 * Lays out each instance of a series widget. Each list is bound to MySeriesWidgetService through a
 * per-widget intent, the empty-state text is rendered as a bitmap sized to the widget's width, and
 * taps open MainActivity. After every instance is laid out, onUpdate asks the lists to reload,
 * starts SeriesSyncHelper.syncSeries with a WidgetRefreshAction tagged 2 and schedules
 * WidgetRefresher, which onDisabled cancels.
 */
package com.obsatra.app;

import app.download.BitmapCache;
import app.download.SeriesSyncHelper;
import app.download.TextBitmapRenderer;
import app.download.WidgetRefreshAction;

import app.widgets.WidgetRefresher;

import kotlin.jvm.internal.Intrinsics;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

public final class MySeriesWidgetProvider extends AppWidgetProvider {
  @Override // android.appwidget.AppWidgetProvider
  public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
    Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
    for (int appWidgetId : appWidgetIds) {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_my_series);
      Intent intent = new Intent(context, (Class<?>) MySeriesWidgetService.class);
      intent.putExtra("appWidgetId", appWidgetId);
      intent.setData(Uri.parse(intent.toUri(1)));
      remoteViews.setRemoteAdapter(R.id.widget_my_series_list, intent);
      remoteViews.setEmptyView(R.id.widget_my_series_list, R.id.widget_my_series_empty);
      float density = context.getResources().getDisplayMetrics().density;
      int widthDp = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt("appWidgetMinWidth");
      // appWidgetMinWidth is in dp and reads as 0 when the option is absent, in which case 250 is
      // used.
      if (widthDp <= 0) {
        widthDp = 250;
      }
      BitmapCache bitmapCache = TextBitmapRenderer.CACHE;
      String emptyText = context.getString(R.string.widget_no_favorites);
      Intrinsics.checkNotNullExpressionValue(emptyText, "getString(...)");
      // Text width is the widget width minus 54 dp, with a floor of 120 dp: a 150 dp widget gives
      // 96, raised to 120, and a 300 dp widget gives 246, multiplied by density for pixels.
      int textWidthDp = widthDp - 54;
      if (textWidthDp < 120) {
        textWidthDp = 120;
      }
      Bitmap emptyBitmap = TextBitmapRenderer.renderLayout(context, emptyText, R.font.widget_subline, (int) (textWidthDp * density), 20.0f);
      remoteViews.setImageViewBitmap(R.id.widget_my_series_empty, emptyBitmap);
      remoteViews.setInt(R.id.widget_my_series_empty, "setColorFilter", ContextCompat.getColor(context, R.color.colorTextSecondary));
      Intent openSeries = new Intent(context, (Class<?>) MainActivity.class);
      openSeries.setAction("com.obsatra.app.OPEN_SERIES");
      openSeries.setFlags(872415232);
      // The list-row template uses request code 10 and the header and empty-view taps use 11, so
      // neither PendingIntent replaces the other. The template's extra flag is added only on SDK
      // 31 and above.
      remoteViews.setPendingIntentTemplate(R.id.widget_my_series_list, PendingIntent.getActivity(context, 10, openSeries, 134217728 | (Build.VERSION.SDK_INT >= 31 ? 33554432 : 0)));
      Intent openMain = new Intent(context, (Class<?>) MainActivity.class).addFlags(872415232);
      PendingIntent openApp = PendingIntent.getActivity(context, 11, openMain, 134217728 | 67108864);
      remoteViews.setOnClickPendingIntent(R.id.widget_my_series_header, openApp);
      remoteViews.setOnClickPendingIntent(R.id.widget_my_series_empty, openApp);
      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_my_series_list);
    // Runs on every update pass, after notifyAppWidgetViewDataChanged.
    SeriesSyncHelper.syncSeries(context, "https://www.showsite.example/", 1800000L, new WidgetRefreshAction(context, 2));
    WidgetRefresher.refresh(context);
  }

  @Override // android.appwidget.AppWidgetProvider
  public final void onDisabled(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    WidgetRefresher.cancel(context);
  }

  @Override // android.appwidget.AppWidgetProvider
  public final void onEnabled(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // Unlike onUpdate, onEnabled only schedules the refresher and starts no sync.
    WidgetRefresher.refresh(context);
  }
}

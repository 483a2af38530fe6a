/*
 * Drives a home-screen calendar widget whose list rows come from CalendarWidgetService. onUpdate
 * lays out each instance: it binds the list with a per-widget intent, renders the empty-state text
 * as a bitmap, fills the week strip and wires the click intents. Once every instance is laid out,
 * it asks the lists to reload, refreshes the feed and schedules WidgetRefresher. onEnabled starts
 * the same feed refresh and scheduling, and onDisabled cancels the refresher. A custom day action
 * scrolls the list toward the rows of a day given as an offset from today.
 */
package com.obsatra.app;

import app.download.BitmapCache;
import app.download.CalendarEvent;
import app.download.CalendarRepository;
import app.download.TextBitmapRenderer;
import app.download.WidgetRefreshAction;
import app.download.WidgetUpdateRunnable;

import app.widgets.WidgetRefresher;

import kotlin.jvm.internal.Intrinsics;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.downloads.ui.AppHelpers;

import androidx.core.content.ContextCompat;

public final class CalendarWidgetProvider extends AppWidgetProvider {
  /**
   * These four arrays run in parallel: index i in each holds the cell, day-name, day-number and
   * dots view ids of the i-th day in the week strip.
   */
  public static final int[] dayCellIds = {R.id.widget_day_0, R.id.widget_day_1, R.id.widget_day_2, R.id.widget_day_3, R.id.widget_day_4, R.id.widget_day_5, R.id.widget_day_6};
  public static final int[] dayNameIds = {R.id.widget_day_name_0, R.id.widget_day_name_1, R.id.widget_day_name_2, R.id.widget_day_name_3, R.id.widget_day_name_4, R.id.widget_day_name_5, R.id.widget_day_name_6};
  public static final int[] dayNumberIds = {R.id.widget_day_number_0, R.id.widget_day_number_1, R.id.widget_day_number_2, R.id.widget_day_number_3, R.id.widget_day_number_4, R.id.widget_day_number_5, R.id.widget_day_number_6};
  public static final int[] dayDotIds = {R.id.widget_day_dots_0, R.id.widget_day_dots_1, R.id.widget_day_dots_2, R.id.widget_day_dots_3, R.id.widget_day_dots_4, R.id.widget_day_dots_5, R.id.widget_day_dots_6};

  @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
  public final void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    String action = intent.getAction();
    // Any other action goes to the base class, which dispatches the standard widget broadcasts to
    // onUpdate, onEnabled and onDisabled.
    if (!Intrinsics.areEqual(action, "com.obsatra.app.CALENDAR_DAY")) {
      super.onReceive(context, intent);
      return;
    }
    int appWidgetId = intent.getIntExtra("appWidgetId", 0);
    // 0 is the default for a missing extra, so there is no widget to scroll.
    if (appWidgetId == 0) {
      return;
    }
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
    int dayOffset = intent.getIntExtra("day_offset", 0);
    Calendar calendar = Calendar.getInstance();
    // Field 6 is DAY_OF_YEAR and 1 is YEAR, and add rolls the year over. For example, day 364 plus
    // an offset of 2 in a 365-day year gives day 1 of the next year, with key (Y+1)·1000 + 1.
    calendar.add(6, dayOffset);
    int targetDayKey = (calendar.get(1) * 1000) + calendar.get(6);
    CalendarRepository calendarRepository = CalendarRepository.INSTANCE;
    Iterable events = (Iterable) calendarRepository.loadEvents(context);
    // Group events by year * 1000 + day of year
    LinkedHashMap eventsByDay = new LinkedHashMap();
    for (Object event : events) {
      // startTime is multiplied by 1000 because Calendar takes milliseconds. The same Calendar is
      // reused here, which works because targetDayKey was computed before the loop.
      calendar.setTimeInMillis(((CalendarEvent) event).startTime * 1000);
      Integer dayKey = Integer.valueOf((calendar.get(1) * 1000) + calendar.get(6));
      Object dayEvents = eventsByDay.get(dayKey);
      if (dayEvents == null) {
        dayEvents = new ArrayList();
        eventsByDay.put(dayKey, dayEvents);
      }
      ((List) dayEvents).add(event);
    }
    // Each day takes one extra row plus one row per event. rowCount is the running total, pos is
    // the first row of the earliest day with a key at or after the target, and lastPos is the
    // first row of the last day. For example, days with 2, 1 and 3 events start at rows 0, 3 and
    // 5, for 9 rows in total. Because the map is a LinkedHashMap, the days are visited in the
    // order their first event came from loadEvents.
    Iterator dayIterator = eventsByDay.entrySet().iterator();
    int pos = -1;
    int lastPos = 0;
    int rowCount = 0;
    while (dayIterator.hasNext()) {
      Map.Entry entry = (Map.Entry) dayIterator.next();
      int dayKey = ((Number) entry.getKey()).intValue();
      List dayEvents = (List) entry.getValue();
      if (pos < 0 && dayKey >= targetDayKey) {
        pos = rowCount;
      }
      lastPos = rowCount;
      rowCount += dayEvents.size() + 1;
    }
    // When no day reaches the target, the scroll falls back to the start of the last day.
    Integer targetRow = Integer.valueOf(pos < 0 ? lastPos : pos);
    Integer lastRow = Integer.valueOf(rowCount - 1);
    // With no events rowCount is 0, so the last row index would be -1. It is clamped to 0.
    if (lastRow.intValue() < 0) {
      lastRow = 0;
    }
    int target = targetRow.intValue();
    int last = lastRow.intValue();
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    RemoteViews scrollUpdate = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
    // The first scroll goes 8 rows past the target, capped at the last row; for example, target 5
    // and last 8 scroll to 8. The runnable then gets the exact target row.
    int ahead = target + 8;
    scrollUpdate.setScrollPosition(R.id.widget_list, ahead > last ? last : ahead);
    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, scrollUpdate);
    // goAsync keeps the broadcast pending after onReceive returns, so the runnable posted 600 ms
    // later on the main looper still holds a live PendingResult.
    BroadcastReceiver.PendingResult pendingResult = goAsync();
    new Handler(Looper.getMainLooper()).postDelayed(new WidgetUpdateRunnable(context, target, appWidgetManager, appWidgetId, pendingResult), 600L);
  }

  @Override // android.appwidget.AppWidgetProvider
  public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
    Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
    for (int appWidgetId : appWidgetIds) {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
      Intent intent = new Intent(context, (Class<?>) CalendarWidgetService.class);
      intent.putExtra("appWidgetId", appWidgetId);
      // Setting the data to the intent's own URI, which carries the widget id extra, keeps each
      // widget's adapter intent distinct, because intent comparison ignores extras.
      intent.setData(Uri.parse(intent.toUri(1)));
      remoteViews.setRemoteAdapter(R.id.widget_list, intent);
      remoteViews.setEmptyView(R.id.widget_list, R.id.widget_calendar_empty);
      float density = context.getResources().getDisplayMetrics().density;
      BitmapCache bitmapCache = TextBitmapRenderer.CACHE;
      String emptyText = context.getString(R.string.calendar_empty);
      Intrinsics.checkNotNullExpressionValue(emptyText, "getString(...)");
      // The empty message is rendered to a bitmap 230 dp wide at size 22 and tinted through
      // setColorFilter on the next call.
      remoteViews.setImageViewBitmap(R.id.widget_calendar_empty, TextBitmapRenderer.renderLayout(context, emptyText, R.font.rubik_medium, (int) (230 * density), 22.0f));
      remoteViews.setInt(R.id.widget_calendar_empty, "setColorFilter", ContextCompat.getColor(context, R.color.colorTextSecondary));
      AppHelpers.populateCalendarWeek(context, remoteViews, appWidgetId);
      // List rows and the other tap targets get separate PendingIntents through request codes 21
      // and 22.
      remoteViews.setPendingIntentTemplate(R.id.widget_list, AppHelpers.openCalendarIntent(context, 21, true));
      PendingIntent openCalendar = AppHelpers.openCalendarIntent(context, 22, false);
      remoteViews.setOnClickPendingIntent(R.id.widget_calendar_week, openCalendar);
      remoteViews.setOnClickPendingIntent(R.id.widget_calendar_body, openCalendar);
      remoteViews.setOnClickPendingIntent(R.id.widget_calendar_empty, openCalendar);
      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
    // Runs once, after all instances are updated, so every list adapter reloads its data.
    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
    CalendarRepository calendarRepository = CalendarRepository.INSTANCE;
    // Passes a WidgetRefreshAction tagged 1 here, while onEnabled passes 0.
    WidgetRefreshAction widgetRefreshAction = new WidgetRefreshAction(context, 1);
    CalendarRepository.refreshFeed(context, widgetRefreshAction);
    WidgetRefresher.refresh(context);
  }

  @Override // android.appwidget.AppWidgetProvider
  public final void onDisabled(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // The base class calls onDisabled when the last instance is removed, so the shared refresher
    // is cancelled then.
    WidgetRefresher.cancel(context);
  }

  @Override // android.appwidget.AppWidgetProvider
  public final void onEnabled(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    CalendarRepository calendarRepository = CalendarRepository.INSTANCE;
    WidgetRefreshAction widgetRefreshAction = new WidgetRefreshAction(context, 0);
    CalendarRepository.refreshFeed(context, widgetRefreshAction);
    WidgetRefresher.refresh(context);
  }
}

/*
 * For six broadcast actions, updates three widget groups synchronously on the receiving thread. It
 * then starts a series sync and a calendar feed refresh that outlive onReceive through the goAsync
 * PendingResult. The same AtomicBoolean and PendingResult are passed both to the sync's completion
 * job and to a task posted on the main looper 12 seconds later, so both completion paths share one
 * state.
 */
package com.obsatra.app;

import app.download.SeriesSyncHelper;
import app.download.WidgetRefreshJob;
import app.download.CalendarRepository;
import app.download.WidgetRefreshAction;

import app.widgets.WidgetRefresher;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import widgets.MySeriesWidgetUpdater;

import app.downloads.ui.AppHelpers;

import app.tasks.TaskDispatcher;

/**
 * Refreshes the home-screen widgets on the app's widget tick and on the
 * system time, time zone, date, boot and package-replaced broadcasts, then
 * starts a background sync. A fallback task is posted after 12 seconds.
 */
public final class WidgetTickReceiver extends BroadcastReceiver {
    public static final int NONE;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        // A null action is ignored. Any action not listed below also leaves the switch with
        // nothing done.
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.obsatra.app.WIDGET_TICK":
            case "android.intent.action.TIMEZONE_CHANGED":
            case "android.intent.action.TIME_SET":
            case "android.intent.action.BOOT_COMPLETED":
            case "android.intent.action.MY_PACKAGE_REPLACED":
            case "android.intent.action.DATE_CHANGED":
                // All work uses the application context, since the async callbacks may run after
                // this call returns.
                Context applicationContext = context.getApplicationContext();
                // goAsync keeps the broadcast alive after onReceive returns until finish is called
                // on the returned PendingResult.
                BroadcastReceiver.PendingResult pendingResult = goAsync();
                AtomicBoolean finished = new AtomicBoolean(false);

                String SERIES_DATASET_URL = "https://www.shows.example/";
                Intrinsics.checkNotNull(applicationContext);
                MySeriesWidgetUpdater.update(applicationContext);
                AppHelpers.updateCalendarWidgets(applicationContext);
                WidgetRefresher.refresh(applicationContext);
                // An exception thrown while starting the sync or the refresh is swallowed, and the
                // delayed task below is still posted.
                try {
                    SeriesSyncHelper.syncSeries(applicationContext, SERIES_DATASET_URL, 1500000L, new WidgetRefreshJob(applicationContext, finished, pendingResult));
                    CalendarRepository.INSTANCE.refreshFeed(applicationContext, new WidgetRefreshAction(applicationContext, 3));
                } catch (Exception ignored) {
                }

                // The task is posted whatever the sync outcome, and runs on the main thread after
                // 12000 ms.
                new Handler(Looper.getMainLooper()).postDelayed(new TaskDispatcher(finished, 12, pendingResult), 12000L);
        }
    }

    static {
        NONE = 0;
    }

}

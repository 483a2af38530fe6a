package app.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obsatra.app.CalendarWidgetProvider;
import com.obsatra.app.MySeriesWidgetProvider;
import com.obsatra.app.WidgetTickReceiver;

import java.util.Calendar;

/**
 * Schedules the widget tick: an alarm that sends com.obsatra.app.WIDGET_TICK to WidgetTickReceiver,
 * which redraws both widgets, syncs and schedules the next tick. The tick comes every 30 minutes
 * (the tick's series sync is throttled to 25) and at the next local midnight, so the "today"
 * parts of both widgets move on with the date. It runs only while a widget of either kind remains.
 */
public final class WidgetRefresher {
    public static final String ACTION_TICK = "com.obsatra.app.WIDGET_TICK";
    public static final long INTERVAL_MS = 30 * 60 * 1000L;

    private WidgetRefresher() {
    }

    /** Schedules the next tick, replacing a pending one; with no widget left it cancels instead. */
    public static void refresh(Context context) {
        if (!hasWidgets(context)) {
            cancel(context);
            return;
        }
        long now = System.currentTimeMillis();
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 5);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        long next = Math.min(now + INTERVAL_MS, midnight.getTimeInMillis());
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        alarmManager.set(AlarmManager.RTC, next, tickIntent(context));
    }

    /** Cancels the tick, but only when neither widget remains on the home screen. */
    public static void cancel(Context context) {
        if (hasWidgets(context)) {
            return;
        }
        PendingIntent tick = tickIntent(context);
        context.getSystemService(AlarmManager.class).cancel(tick);
        tick.cancel();
    }

    static PendingIntent tickIntent(Context context) {
        Intent intent = new Intent(context, WidgetTickReceiver.class).setAction(ACTION_TICK);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager != null
                && (manager.getAppWidgetIds(new ComponentName(context, MySeriesWidgetProvider.class)).length > 0
                || manager.getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider.class)).length > 0);
    }
}

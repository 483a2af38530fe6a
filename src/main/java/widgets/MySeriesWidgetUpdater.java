package widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.obsatra.app.MySeriesWidgetProvider;
import com.obsatra.app.R;

/**
 * Redraws every "My Series" widget: its list reloads the stored favourites (MySeriesWidgetFactory).
 * The calendar widgets have their own counterpart, AppHelpers.updateCalendarWidgets.
 */
public final class MySeriesWidgetUpdater {
    private MySeriesWidgetUpdater() {
    }

    public static void update(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, MySeriesWidgetProvider.class));
            if (ids.length == 0) {
                return;
            }
            // R.id.widget_my_series_list is the widget's ListView (MySeriesWidgetProvider).
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_my_series_list);
        } catch (Exception ignored) {
            // no widget host (e.g. at boot before the launcher binds): nothing to redraw
        }
    }
}

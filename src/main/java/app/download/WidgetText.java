package app.download;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The part both widget list factories share (AgendaWidgetFactory for My Series, AgendaWidgetFactory2
 * for the calendar): the widget's width and a line of text drawn into an ImageView, since widget
 * rows cannot use the app's fonts in TextViews.
 */
public final class WidgetText {
    private WidgetText() {
    }

    /**
     * Returns the widget's minimum width in dp. It falls back to 250 when the option is missing or
     * zero, or when the lookup throws.
     */
    public static int getMinWidth(Context context, int widgetId) {
        int minWidth;
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            minWidth = options.getInt("appWidgetMinWidth");
        } catch (Exception e) {
            minWidth = 0;
        }
        return minWidth <= 0 ? 250 : minWidth;
    }

    /**
     * Draws the text into a bitmap at least minWidth dp wide and shows it tinted in the given view.
     */
    public static void renderIcon(Context context, RemoteViews views, int id, String str, int font, float sizeDp, int color, int maxWWidth, int minWidth, float pad) {
        float density = context.getResources().getDisplayMetrics().density;
        if (maxWWidth < minWidth) {
            maxWWidth = minWidth;
        }
        // Converts dp to pixels. For example, 160dp at density 2.0 gives 320px.
        int finalWidth = (int) (((float) maxWWidth) * density);
        Bitmap bitmap = TextBitmapRenderer.renderLine(context, str, font, sizeDp, finalWidth, pad);
        views.setImageViewBitmap(id, bitmap);
        views.setInt(id, "setColorFilter", color);
        views.setViewVisibility(id, View.VISIBLE);
    }
}

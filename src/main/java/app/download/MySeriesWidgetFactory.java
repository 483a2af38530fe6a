/*
 * Builds the rows of a home-screen agenda widget from the stored bookmarked series and renders
 * each row as RemoteViews. onDataSetChanged loads the series and splits them into three sections:
 * calendar entries under today's header, upcoming series grouped under one header per airing day,
 * and series with no usable date. It flattens these into a list of TitleItem and SeriesItem rows.
 * getViewAt renders one row, drawing its text as bitmaps through bindText and its poster through
 * loadBitmap. The row list and a per-position view cache are shared between refresh and rendering
 * and guarded by the viewCache lock, and every refresh swaps the list and clears the cache
 * together.
 */
package app.download;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.LruCache;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import androidx.core.content.ContextCompat;
import com.obsatra.app.R;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class MySeriesWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    public final Context context;
    public final int appWidgetId;
    /**
     * Replaced as a whole on each refresh and read only while holding the viewCache lock, so
     * readers take a reference to one list and never see a half-built one.
     */
    public List items;
    /**
     * Maps a row position to its rendered RemoteViews and doubles as the lock that guards items.
     */
    public final HashMap viewCache;
    /**
     * Decoded posters keyed by url for colour or url plus "|bw" for grayscale; entries outlive
     * refreshes because nothing here removes them.
     */
    public final ConcurrentHashMap bitmapCache;

    public MySeriesWidgetFactory(Context context, int appWidgetId) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        // Starts with the same value used when a refresh finds nothing to show.
        this.items = CollectionsKt.emptyList();
        this.viewCache = new HashMap();
        this.bitmapCache = new ConcurrentHashMap();
    }

    @Override
    public final void onCreate() {
        // Prepares PosterCache before loadBitmap reads posters from it.
        PosterCache.initCacheDir(this.context);
    }

    @Override
    public final void onDataSetChanged() {
        // Two clocks are taken: splitNowSec drives the first split into sections and nowSec drives the
        // later filtering, so a series right at the boundary can be judged against times a second
        // apart.
        long nowSec = System.currentTimeMillis() / 1000;
        Context context = this.context;
        BookmarkStore bookmarkStore = new BookmarkStore(context);
        ArrayList allSeries = bookmarkStore.getAll();
        long splitNowSec = System.currentTimeMillis() / 1000;
        ArrayList upcomingCandidates = new ArrayList();
        for (Object element : allSeries) {
            Series series = (Series) element;
            if (series.getNextAirTime() > splitNowSec) {
                upcomingCandidates.add(element);
            }
        }
        // Series whose next air time is strictly in the future; SortComparator(7) is passed along
        // with them.
        List upcomingSeries = CollectionsKt.sortedWith(upcomingCandidates, new SortComparator(7));
        ArrayList airingCandidates = new ArrayList();
        for (Object element : allSeries) {
            Series series = (Series) element;
            if (EpisodeDates.hasAirDate(series, splitNowSec)) {
                airingCandidates.add(element);
            }
        }
        // Series for which EpisodeDates reports an air date at this moment, regardless of their
        // next air time.
        List airingTodaySeries = CollectionsKt.sortedWith(airingCandidates, new SortComparator(8));
        ArrayList noAirDate = new ArrayList();
        for (Object element : allSeries) {
            Series series = (Series) element;
            // The remainder: not in the future and without an air date, so each series lands in at
            // least one of the three lists.
            if (series.getNextAirTime() <= splitNowSec && !EpisodeDates.hasAirDate(series, splitNowSec)) {
                noAirDate.add(element);
            }
        }
        List airableSeries = CollectionsKt.plus(CollectionsKt.plus((Collection) upcomingSeries, (Iterable) noAirDate), (Iterable) airingTodaySeries);
        ArrayList cleanedData = new ArrayList();
        for (Object element : airableSeries) {
            Series series = (Series) element;
            String label = series.label;
            // Drops a series whose air time is not in the future, for which isBlank(label) is
            // false and whose label is not "N/A" in any letter case.
            boolean passedWithLabel = series.getNextAirTime() <= nowSec && !StringsKt.isBlank(label) && !label.equalsIgnoreCase("N/A");
            if (!(passedWithLabel)) {
                cleanedData.add(element);
            }
        }
        // Calendar entries pair a series with an enabled flag, and that flag travels into the
        // SeriesItem for the row.
        ArrayList calendarList = EpisodeDates.buildEpisodeList(allSeries, nowSec);
        List newItems;
        // Rows are built only when at least one source has something to show.
        if (!(cleanedData.isEmpty()) || !(calendarList.isEmpty())) {
            ArrayList data = new ArrayList();
            SimpleDateFormat sdfTitle = new SimpleDateFormat("EEEE, d MMM", Locale.ENGLISH);
            if (!calendarList.isEmpty()) {
                String today = sdfTitle.format(new Date(nowSec * 1000));
                // Only today's header is created with its flag set to true, which later selects
                // that header's background colour.
                data.add(new TitleItem(today, true));
                for (Object element : calendarList) {
                    SeriesEntry entry = (SeriesEntry) element;
                    data.add(new SeriesItem(entry.series, entry.enabled));
                }
            }
            // Ids of disabled calendar entries are collected so those series appear only once,
            // under today's header, and are left out of the dated and unknown-date sections;
            // enabled calendar entries are not excluded.
            ArrayList disabledEntries = new ArrayList();
            for (Object element : calendarList) {
                SeriesEntry entry = (SeriesEntry) element;
                if (!entry.enabled) {
                    disabledEntries.add(element);
                }
            }
            ArrayList disabledIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(disabledEntries, 10));
            for (Object element : disabledEntries) {
                disabledIds.add(Integer.valueOf(((SeriesEntry) element).series.id));
            }
            Set offEpisodeIds = CollectionsKt.toSet(disabledIds);
            ArrayList upcomingFiltered = new ArrayList();
            for (Object element : cleanedData) {
                Series series = (Series) element;
                // series.id is autoboxed to Integer, so it matches the Integer values stored in
                // offEpisodeIds.
                if (series.getNextAirTime() > nowSec && !offEpisodeIds.contains(series.id)) {
                    upcomingFiltered.add(element);
                }
            }
            List upcoming = CollectionsKt.sortedWith(upcomingFiltered, new SortComparator(4));
            // Field 1 is Calendar.YEAR; headers for days in this year omit the year.
            int currentYear = Calendar.getInstance().get(1);
            SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, d MMM yyyy", Locale.ENGLISH);
            // Insertion order keeps the day groups in the order of the sorted upcoming list, so
            // headers come out in that order without sorting the keys.
            LinkedHashMap seriesByDay = new LinkedHashMap();
            for (Object element : upcoming) {
                Series series = (Series) element;
                Integer dayKey = EpisodeDates.dayKeyOf(series, nowSec);
                Object group = seriesByDay.get(dayKey);
                if (group == null) {
                    ArrayList newGroup = new ArrayList();
                    seriesByDay.put(dayKey, newGroup);
                    group = newGroup;
                }
                ((List) group).add(element);
            }
            for (Map.Entry entry : (Set<Map.Entry>) seriesByDay.entrySet()) {
                // Day keys are year * 1000 + day of year
                int dayKey = ((Number) entry.getKey()).intValue();
                List seriesForDay = (List) entry.getValue();
                Calendar cal = Calendar.getInstance();
                // Clearing first zeroes the time of day and drops any leftover month or day
                // fields, so only the year and day of year set below decide the date.
                cal.clear();
                cal.set(1, dayKey / 1000);
                cal.set(6, dayKey % 1000);
                Date time = cal.getTime();
                // A day in another year gets the longer format that includes the year.
                String title = (dayKey / 1000) == currentYear ? sdfTitle.format(time) : sdfDate.format(time);
                data.add(new TitleItem(title, false));
                for (Object element : seriesForDay) {
                    data.add(new SeriesItem((Series) element, false));
                }
            }
            ArrayList unknownDateSeries = new ArrayList();
            for (Object element : cleanedData) {
                Series series = (Series) element;
                // Series that were kept by the cleanup but are not in the future go under the
                // unknown-date header.
                if (series.getNextAirTime() <= nowSec && !offEpisodeIds.contains(series.id)) {
                    unknownDateSeries.add(element);
                }
            }
            if (!unknownDateSeries.isEmpty()) {
                String unknownTitle = context.getString(R.string.label_unknown_date);
                data.add(new TitleItem(unknownTitle, false));
                for (Object element : unknownDateSeries) {
                    data.add(new SeriesItem((Series) element, false));
                }
            }
            newItems = data;
        } else {
            newItems = CollectionsKt.emptyList();
        }
        // Swapping the list and clearing the cache under one lock keeps getViewAt from returning a
        // view built for a position in the old list.
        synchronized (this.viewCache) {
            this.items = newItems;
            this.viewCache.clear();
        }
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final int getCount() {
        int size;
        synchronized (this.viewCache) {
            size = this.items.size();
        }
        return size;
    }

    @Override
    public final long getItemId(int position) {
        WidgetItem it;
        synchronized (this.viewCache) {
            // The row is read under the lock, but the id is computed outside it from that one row.
            it = (WidgetItem) CollectionsKt.getOrNull(this.items, position);
        }
        if (it instanceof SeriesItem) {
            SeriesItem seriesItem = (SeriesItem) it;
            // Flagged entries get an offset so their ids differ from the plain ones
            return ((long) seriesItem.series.id) + (seriesItem.highlighted ? 1_000_000_000L : 0L);
        }
        // Rows that are not series rows get ids below zero that depend on position, for example
        // position 0 gives -1 and position 3 gives -4.
        return -1L - position;
    }

    @Override
    public final int getViewTypeCount() {
        // Every row uses the same layout and switches its header or series parts on and off.
        return 1;
    }

    /**
     * Returns the widget's minimum width as reported in its options, in dp; a failed lookup or a
     * value that is not positive falls back to 250.
     */
    public final int getWidgetWidth() {
        int width = 0;
        try {
            Bundle options = AppWidgetManager.getInstance(this.context).getAppWidgetOptions(this.appWidgetId);
            width = options.getInt("appWidgetMinWidth");
        } catch (Exception e) {
        }
        return width > 0 ? width : 250;
    }

    /**
     * Renders text as a bitmap of the given width, tints it with color and makes the view visible
     * (0). Widths below 40 dp are raised to 40 before scaling by density; for example, a 60 dp
     * widget gives a series width of 60 - 125 = -65, which becomes 40 dp, or 80 px at density 2.
     */
    public final void bindText(RemoteViews views, int viewId, String text, int fontRes, float textSize, int color, int widthDp) {
        float density = this.context.getResources().getDisplayMetrics().density;
        int widthPx = (int) ((widthDp < 40 ? 40 : widthDp) * density);
        views.setImageViewBitmap(viewId, TextBitmapRenderer.renderEllipsized(this.context, text, fontRes, textSize, widthPx, 0.0F));
        views.setInt(viewId, "setColorFilter", color);
        views.setViewVisibility(viewId, 0);
    }

    public final Bitmap loadBitmap(String url, boolean grayscale) {
        if (StringsKt.isBlank(url)) {
            return null;
        }
        ConcurrentHashMap bitmapCache = this.bitmapCache;
        if (grayscale) {
            String grayKey = url.concat("|bw");
            Bitmap cachedGray = (Bitmap) bitmapCache.get(grayKey);
            if (cachedGray != null) {
                return cachedGray;
            }
            // The grayscale copy is derived from the colour bitmap, so this call also fills the
            // colour cache entry.
            Bitmap source = loadBitmap(url, false);
            if (source == null) {
                return null;
            }
            // The grayscale copy is RGB_565, so any transparency in the source is lost.
            Bitmap gray = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);
            Paint paint = new Paint();
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.0F);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            new Canvas(gray).drawBitmap(source, 0.0F, 0.0F, paint);
            bitmapCache.put(grayKey, gray);
            return gray;
        }
        Bitmap cached = (Bitmap) bitmapCache.get(url);
        if (cached != null) {
            return cached;
        }
        Bitmap poster;
        if (!StringsKt.isBlank(url)) {
            // The "#160" suffix matches the size passed to loadScaled, keeping entries in the
            // shared memory cache separate by size.
            String memoryKey = url.concat("#160");
            LruCache memoryCache = PosterCache.memoryCache;
            poster = (Bitmap) memoryCache.get(memoryKey);
            if (poster == null) {
                poster = PosterCache.loadBitmap(160, url);
                if (poster != null) {
                    memoryCache.put(memoryKey, poster);
                }
            }
        } else {
            poster = null;
        }
        if (poster == null) {
            return null;
        }
        // Posters wider than 120 px are scaled down keeping aspect ratio with integer division;
        // for example 160x240 becomes 120x180 and 200x299 becomes 120x179.
        if (poster.getWidth() > 120) {
            poster = Bitmap.createScaledBitmap(poster, 120, poster.getHeight() * 120 / poster.getWidth(), true);
        }
        // Opaque posters are stored as RGB_565 to halve their memory use
        if (!poster.hasAlpha()) {
            Bitmap.Config config = poster.getConfig();
            Bitmap.Config rgb565 = Bitmap.Config.RGB_565;
            if (config != rgb565) {
                // If the copy cannot be made, the original bitmap is kept.
                Bitmap converted = poster.copy(rgb565, false);
                if (converted != null) {
                    poster = converted;
                }
            }
        }
        // The cache stores the poster already scaled and converted, so later hits skip that work.
        bitmapCache.put(url, poster);
        return poster;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final RemoteViews getLoadingView() {
        return new RemoteViews(this.context.getPackageName(), R.layout.series_item_widget);
    }

    @Override
    public final RemoteViews getViewAt(int position) {
        List snapshot;
        synchronized (this.viewCache) {
            // A cached view is returned straight away; a miss takes a reference to the current
            // list for building outside the lock.
            RemoteViews cachedViews = (RemoteViews) this.viewCache.get(position);
            if (cachedViews != null) {
                return cachedViews;
            }
            snapshot = this.items;
        }
        // item may be null, and the final branch handles that case.
        WidgetItem item = (WidgetItem) CollectionsKt.getOrNull(snapshot, position);
        Context localContext = this.context;
        RemoteViews remoteViews = new RemoteViews(localContext.getPackageName(), R.layout.widget_my_series_item);
        // Invoked with true for header and null rows and with false for series rows.
        SwitchLambda updateVisibility = new SwitchLambda(1, remoteViews);
        if (item instanceof TitleItem) {
            updateVisibility.invoke(Boolean.TRUE);
            TitleItem titleItem = (TitleItem) item;
            // Header text gets the widget width minus 50 dp.
            bindText(remoteViews, R.id.widget_series_header_title, titleItem.title, R.font.rubik_medium, 21.0F, ContextCompat.getColor(localContext, R.color.colorTextPrimary), getWidgetWidth() - 50);
            remoteViews.setInt(R.id.widget_series_header_background, "setBackgroundColor", ContextCompat.getColor(localContext, titleItem.highlighted ? R.color.colorAccent : R.color.colorTextSecondary));
            String subtitle = titleItem.subtitle;
            if (subtitle != null) {
                bindText(remoteViews, R.id.widget_series_header_subtitle, subtitle, R.font.widget_subline, 13.0F, ContextCompat.getColor(localContext, R.color.colorTextSecondary), getWidgetWidth() - 50);
            } else {
                remoteViews.setViewVisibility(R.id.widget_series_header_subtitle, 8);
            }
        } else if (item instanceof SeriesItem) {
            updateVisibility.invoke(Boolean.FALSE);
            SeriesItem seriesItem = (SeriesItem) item;
            Series series = seriesItem.series;
            // The flag is set only for rows that come from calendar entries, and it also selects
            // the grayscale poster below.
            boolean showCheckbox = seriesItem.highlighted;
            long now = System.currentTimeMillis() / 1000;
            // 0 shows and 8 hides the two views tied to the flag.
            remoteViews.setViewVisibility(R.id.widget_series_poster_check, showCheckbox ? 0 : 8);
            remoteViews.setViewVisibility(R.id.widget_series_title_check, showCheckbox ? 0 : 8);
            remoteViews.setViewPadding(R.id.widget_series_title, 0, 0, 0, (int) (25 * localContext.getResources().getDisplayMetrics().density));
            int colorAccent = ContextCompat.getColor(localContext, R.color.colorAccent);
            int colorMuted = ContextCompat.getColor(localContext, R.color.colorTextSecondary);
            int colorBright = ContextCompat.getColor(localContext, R.color.colorTextPrimary);
            // 125 dp is kept back for the rest of the row, and the title loses 76 dp more when the
            // flagged views are shown; at the default width of 250 that is 125 dp for the other
            // lines and 49 dp for a flagged title.
            int availableWidth = getWidgetWidth() - 125;
            bindText(remoteViews, R.id.widget_series_title, series.title, R.font.rubik_regular, 16.0F, colorBright, availableWidth - (showCheckbox ? 76 : 0));
            String lastEpisode = series.last;
            boolean hasEpisode = !StringsKt.isBlank(lastEpisode);
            String label = series.label;
            // The last-episode line appears when lastEpisode is not blank and either the next
            // airing is in the future or the label is blank or "N/A".
            if (hasEpisode && (series.getNextAirTime() > now || StringsKt.isBlank(label) || label.equalsIgnoreCase("N/A"))) {
                String episodeText = localContext.getString(R.string.widget_latest_episode, lastEpisode);
                bindText(remoteViews, R.id.widget_series_episode, episodeText, R.font.widget_subline, 13.0F, colorMuted, availableWidth);
            } else {
                remoteViews.setViewVisibility(R.id.widget_series_episode, 8);
            }
            String status;
            // For a time that has passed, the status is the series label if an air date exists,
            // else one of two strings chosen by airTimestamp and the label, else the line is
            // hidden.
            if (series.getNextAirTime() <= now) {
                if (EpisodeDates.hasAirDate(series, now)) {
                    status = series.label;
                    bindText(remoteViews, R.id.widget_series_status, status, R.font.widget_subline, 13.0F, colorMuted, availableWidth);
                } else {
                    long airTimestamp = series.nextAirTime;
                    if (airTimestamp > 0L && EpisodeDates.isAiringToday(series, now)) {
                        status = localContext.getString(R.string.widget_airs_today);
                        bindText(remoteViews, R.id.widget_series_status, status, R.font.widget_subline, 13.0F, colorAccent, availableWidth);
                    } else if (airTimestamp <= 0L && !StringsKt.equals(label, "N/A", true)) {
                        remoteViews.setViewVisibility(R.id.widget_series_status, 8);
                    } else {
                        status = localContext.getString(R.string.widget_no_date);
                        bindText(remoteViews, R.id.widget_series_status, status, R.font.widget_subline, 13.0F, colorMuted, availableWidth);
                    }
                }
            } else {
                // For a future airing, the status is either the airing-today string or a countdown
                // built from the seconds left; for example, 7200 s ahead passes 7200 to
                // formatDuration.
                status = EpisodeDates.isAiringToday(series, now)
                        ? localContext.getString(R.string.widget_airs_today)
                        : localContext.getString(R.string.widget_airs_in, EpisodeDates.formatDuration(series.getNextAirTime() - now));
                bindText(remoteViews, R.id.widget_series_status, status, R.font.widget_subline, 13.0F, colorAccent, availableWidth);
            }
            Bitmap bitmap = loadBitmap(series.image, showCheckbox);
            Bitmap posterBitmap;
            // RemoteViews gets a copy, the cached bitmap stays untouched
            if (bitmap != null) {
                Bitmap.Config config = bitmap.getConfig();
                // A bitmap with no config is copied as RGB_565.
                posterBitmap = bitmap.copy(config == null ? Bitmap.Config.RGB_565 : config, false);
            } else {
                posterBitmap = null;
            }
            remoteViews.setImageViewBitmap(R.id.widget_series_poster, posterBitmap);
            // The fill-in intent carries the series url under "open_url" for the click on this
            // row.
            remoteViews.setOnClickFillInIntent(R.id.widget_series_row, new Intent().putExtra("open_url", series.url));
        } else if (item == null) {
            updateVisibility.invoke(Boolean.TRUE);
        }
        synchronized (this.viewCache) {
            // The view is cached only if no refresh replaced the list while it was built;
            // otherwise a view for the old list would land in the freshly cleared cache.
            if (this.items == snapshot) {
                Integer key = position;
                this.viewCache.put(key, remoteViews);
            }
        }
        return remoteViews;
    }
}

/*
 * Supplies the rows of a home-screen agenda widget. onDataSetChanged loads calendar events and
 * groups them by day into one flat list, with each day header followed by that day's events; it
 * also flags events that have passed and events that are the last of their title. getCount and
 * getViewAt read that list under a shared lock and turn each entry into the same row layout,
 * showing either its header section or its event section. Every text is drawn as a bitmap through
 * bindText, with a width taken from the widget's minimum width.
 */
package app.download;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;
import com.obsatra.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class CalendarWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    public final Context context;
    public final int widgetId;
    /**
     * Replaced as a whole by onDataSetChanged and never changed in place, so readers holding the
     * lock always see a complete list.
     */
    public List<AgendaItem> items;
    /**
     * Guards only the swap and the reads of items; the new list is built outside it.
     */
    public final Object lock;

    public CalendarWidgetFactory(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
        this.items = CollectionsKt.emptyList();
        this.lock = new Object();
    }

    public void onCreate() {
    }

    public void onDataSetChanged() {
        List<CalendarEvent> events = CalendarRepository.INSTANCE.loadEvents(this.context);
        List<AgendaItem> newItems;
        if (events.isEmpty()) {
            newItems = CollectionsKt.emptyList();
        } else {
            // Event start times are in seconds, so the current time is kept in seconds and
            // multiplied back by 1000 for Calendar.
            long currentTime = System.currentTimeMillis() / 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime * 1000);
            // Fields 6 and 1 are DAY_OF_YEAR and YEAR, so the key is year*1000 + day; day 33 of
            // year Y gives Y*1000+33, unique per calendar day.
            int todayKey = calendar.get(6) + (calendar.get(1) * 1000);

            Iterator<CalendarEvent> iterator = events.iterator();
            // The events list is non-empty on this branch, so a first element exists and the loop
            // below finds the latest start time of all events.
            if (!iterator.hasNext()) {
                throw new NoSuchElementException();
            }
            long maxStartTime = iterator.next().startTime;
            while (iterator.hasNext()) {
                long startTime = iterator.next().startTime;
                if (maxStartTime < startTime) {
                    maxStartTime = startTime;
                }
            }

            // Latest start time per title (case-insensitive).
            Map<String, Long> showLatestMap = new HashMap();
            for (CalendarEvent event : events) {
                String name = event.showName;
                Locale locale = Locale.ROOT;
                String nameLower = name.toLowerCase(locale);
                String showKey = event.showName.toLowerCase(locale);
                // The key read here and the key written below are the same lower-cased title, so
                // titles that differ only in case share one entry.
                Long current = showLatestMap.get(showKey);
                if (current == null) {
                    current = 0L;
                }
                showLatestMap.put(nameLower, Math.max(current, event.startTime));
            }

            ArrayList newList = new ArrayList();
            // A LinkedHashMap keeps days in the order their first event appears, so headers follow
            // the order the repository returns, with no sorting here.
            Map<Integer, List<CalendarEvent>> daysMap = new LinkedHashMap<Integer, List<CalendarEvent>>();
            for (CalendarEvent event : events) {
                // The same Calendar is reused, so it already carries today's key and is now moved
                // to each event's start.
                calendar.setTimeInMillis(event.startTime * 1000);
                int dateKey = calendar.get(6) + (calendar.get(1) * 1000);
                daysMap.computeIfAbsent(dateKey, x -> new ArrayList()).add(event);
            }

            for (Map.Entry<Integer, List<CalendarEvent>> entry : daysMap.entrySet()) {
                int dateKey = entry.getKey();
                List<CalendarEvent> dayEvents = entry.getValue();
                // The header date comes from the first event of the day, which is only used to
                // print the weekday and date.
                Date startDate = new Date(CollectionsKt.first(dayEvents).startTime * 1000);
                boolean today = dateKey == todayKey;
                int countEvents = dayEvents.size();
                newList.add(new DayHeader(startDate, today, countEvents));

                for (CalendarEvent event : dayEvents) {
                    // All-day events never count as passed; a timed event is passed once its start
                    // is earlier than now, even if it is still running.
                    boolean passed = !event.allDay && event.startTime < currentTime;
                    String key = event.showName.toLowerCase(Locale.ROOT);
                    Long showsLastEp = showLatestMap.get(key);
                    // Last event of its title, at least 30 days before the latest event overall.
                    boolean finale = showsLastEp != null && event.startTime == showsLastEp && maxStartTime - event.startTime >= 2592000;
                    newList.add(new EventItem(event, passed, finale));
                }
            }
            newItems = newList;
        }

        // Only the reference swap happens under the lock, so getViewAt is blocked only briefly
        // while the list is rebuilt.
        synchronized (this.lock) {
            this.items = newItems;
        }
    }

    public void onDestroy() {
    }

    public int getCount() {
        synchronized (this.lock) {
            return this.items.size();
        }
    }

    public RemoteViews getViewAt(int index) {
        AgendaItem item;
        synchronized (this.lock) {
            // An index outside the current list yields null, and the row is then returned with
            // both sections hidden.
            item = index >= 0 && index < this.items.size() ? this.items.get(index) : null;
        }

        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_agenda_item);
        int textCol = ContextCompat.getColor(this.context, R.color.colorTextPrimary);
        int textSecondaryCol = ContextCompat.getColor(this.context, R.color.colorTextSecondary);
        int accentCol = ContextCompat.getColor(this.context, R.color.colorAccent);
        int highlightCol = ContextCompat.getColor(this.context, R.color.colorTodayAccent);

        if (item instanceof DayHeader) {
            remoteViews.setViewVisibility(R.id.layoutHeaderContainer, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layoutEventContainer, View.GONE);

            Locale locale = Locale.ENGLISH;
            String dow = new SimpleDateFormat("EEE", locale).format(((DayHeader) item).date);
            String dayOfWeek = dow.toUpperCase(locale);

            // With the fallback width of 250dp, the date and count get 160dp and the event name
            // and episode get 135dp.
            int minWidthDp = getMinWidth();

            this.bindText(remoteViews, R.id.txtHeaderDow, dayOfWeek, R.font.rubik_bold,
                    10.0f, ((DayHeader) item).today ? highlightCol : accentCol, 40, 0);

            String dom = new SimpleDateFormat("d", locale).format(((DayHeader) item).date);

            this.bindText(remoteViews, R.id.txtHeaderDom, dom, R.font.rubik_medium,
                    26.0f, ((DayHeader) item).today ? highlightCol : textCol, 40, 0);

            // Today's header reads the localized today string, then "d MMM"; other days read the
            // full weekday name, then "d MMM".
            String fullDate = ((DayHeader) item).today ?
                    this.context.getString(R.string.calendar_today) + ", " + new SimpleDateFormat("d MMM", locale).format(((DayHeader) item).date) :
                    new SimpleDateFormat("EEEE, d MMM", locale).format(((DayHeader) item).date);

            this.bindText(remoteViews, R.id.txtHeaderDate, fullDate, R.font.rubik_medium,
                    21.0f, textCol, minWidthDp - 90, 0);

            int countEvents = ((DayHeader) item).count;
            // One event uses the singular string; any other count is formatted into the plural
            // string.
            String countStr = countEvents == 1 ? this.context.getString(R.string.calendar_episode_singular) : this.context.getString(R.string.calendar_episodes_plural, countEvents);

            this.bindText(remoteViews, R.id.txtHeaderCount, countStr, R.font.rubik_regular,
                    13.0f, textSecondaryCol, minWidthDp - 90, 0);

            remoteViews.setInt(R.id.layoutHeaderBackground, "setBackgroundResource",
                    ((DayHeader) item).today ? R.drawable.widget_card_today : R.drawable.widget_card);

            // The fill-in intent carries no extras, so every header uses the click action of the
            // collection's pending-intent template unchanged.
            remoteViews.setOnClickFillInIntent(R.id.layoutHeaderContainer, new Intent());
        } else if (item instanceof EventItem) {
            remoteViews.setViewVisibility(R.id.layoutHeaderContainer, View.GONE);
            remoteViews.setViewVisibility(R.id.layoutEventContainer, View.VISIBLE);

            CalendarEvent event = ((EventItem) item).item;

            int minWidthDp = this.getMinWidth();

            String timeStr;
            if (event.allDay) {
                timeStr = this.context.getString(R.string.calendar_all_day);
            } else {
                timeStr = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(event.startTime * 1000));
            }

            this.bindText(remoteViews, R.id.txtEventTime, timeStr, R.font.rubik_mono,
                    14.0f, ((EventItem) item).passed ? textSecondaryCol : accentCol, 46, 0);

            this.bindText(remoteViews, R.id.txtEventName, event.showName, R.font.rubik_regular,
                    15.0f, ((EventItem) item).passed ? textSecondaryCol : textCol, minWidthDp - 115, 0);

            // Blank code or title parts are dropped, so the join never leaves a dangling " - "; if
            // both are blank, the episode line is hidden.
            ArrayList<String> parts = new ArrayList<>();
            for (String part : Arrays.asList(event.episodeCode, event.episodeTitle)) {
                if (!StringsKt.isBlank(part)) {
                    parts.add(part);
                }
            }
            String episodeText = TextUtils.join(" - ", parts);
            if (!StringsKt.isBlank(episodeText)) {
                this.bindText(remoteViews, R.id.txtEventEpisode, episodeText, R.font.rubik_medium,
                        12.0f, textSecondaryCol, minWidthDp - 115, 0);
            } else {
                remoteViews.setViewVisibility(R.id.txtEventEpisode, View.GONE);
            }

            if (!StringsKt.isBlank(event.network)) {
                // The network name is drawn at half the widget width with slightly tighter letter
                // spacing, and alpha 38 out of 255 makes it a faint background mark.
                this.bindText(remoteViews, R.id.imgStreamingPlatform, event.network, R.font.rubik_bold,
                        17.0f, textSecondaryCol, minWidthDp / 2, -0.03f);
                remoteViews.setInt(R.id.imgStreamingPlatform, "setImageAlpha", 38);
            } else {
                remoteViews.setViewVisibility(R.id.imgStreamingPlatform, View.GONE);
            }

            remoteViews.setViewVisibility(R.id.layoutFinaleIndicator, ((EventItem) item).finale ? View.VISIBLE : View.GONE);
            // The side indicator uses the same colour as the time, so it greys out once the event
            // has passed.
            remoteViews.setInt(R.id.txtEventIndicator, "setBackgroundColor", ((EventItem) item).passed ? textSecondaryCol : accentCol);

            remoteViews.setOnClickFillInIntent(R.id.layoutEventContainer, new Intent());
        } else if (item == null) {
            remoteViews.setViewVisibility(R.id.layoutHeaderContainer, View.GONE);
            remoteViews.setViewVisibility(R.id.layoutEventContainer, View.GONE);
        }

        return remoteViews;
    }

    // Draws the text into a bitmap at least 30dp wide and shows it tinted in the given view.
    public final void bindText(RemoteViews views, int id, String text, int font, float textSizeSp, int color, int widthDp, float letterSpacing) {
        float density = this.context.getResources().getDisplayMetrics().density;
        if (widthDp < 30) {
            widthDp = 30;
        }
        // For example, 100dp at density 2.0 becomes 200 pixels, and any width under 30dp is first
        // raised to 30dp.
        int widthPx = (int) (((float) widthDp) * density);
        Bitmap bitmap = TextBitmapRenderer.renderEllipsized(this.context, text, font, textSizeSp, widthPx, letterSpacing);
        views.setImageViewBitmap(id, bitmap);
        // The colour filter tints the rendered bitmap, which lets one renderer serve every text
        // colour.
        views.setInt(id, "setColorFilter", color);
        views.setViewVisibility(id, View.VISIBLE);
    }

    public final int getMinWidth() {
        int minWidth;
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
            Bundle options = appWidgetManager.getAppWidgetOptions(this.widgetId);
            // The option is in dp; any exception or a missing or non-positive value falls back to
            // 250dp below.
            minWidth = options.getInt("appWidgetMinWidth");
        } catch (Exception e) {
            minWidth = 0;
        }
        return minWidth <= 0 ? 250 : minWidth;
    }

    public RemoteViews getLoadingView() {
        // Shown by the host while getViewAt has not yet returned a row.
        return new RemoteViews(this.context.getPackageName(), R.layout.widget_agenda_item_loading);
    }

    public int getViewTypeCount() {
        // Headers and events share one layout and differ only in which section is visible, so one
        // view type is enough.
        return 1;
    }

    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is rebuilt; hasStableIds is false to
        // match.
        return position;
    }

    public boolean hasStableIds() {
        return false;
    }
}

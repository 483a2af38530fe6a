/*
 * Keeps the bookmarked series as a JSON array under "list" in the "favorites" preferences, next to
 * the notification mode. getAll parses that array into Series. applyUpdates and remove read it,
 * rebuild it and pass it to save while holding the shared static LOCK. save rewrites the array and
 * refreshes both widget updaters. syncTopics joins or leaves Firebase Messaging topics based on
 * the "notifications" setting, the notify mode and the current bookmarks. resolveDoneTime decides
 * which done timestamp an updated series keeps.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.widgets.WidgetRefresher;
import widgets.MySeriesWidgetUpdater;

public final class BookmarkStore {
    /**
     * The lock is static, so every BookmarkStore in the process shares one monitor. It is held
     * across the whole read, rebuild and save in applyUpdates and remove. getAll re-enters it
     * safely because Java monitors are reentrant.
     */
    public static final Object LOCK = new Object();
    public final Context appContext;
    public final SharedPreferences prefs;

    public BookmarkStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.appContext = context.getApplicationContext();
        this.prefs = context.getApplicationContext().getSharedPreferences("favorites", 0);
    }

    /**
     * Returns the done time, in epoch seconds, to keep when stored is replaced by fresh. Take a
     * stored series airing today at 21:30, per EpisodeDates.isAiringToday, whose fresh copy no
     * longer airs today. If its episode changed or its air time has passed, the result is today at
     * 21:30:00. Otherwise the stored done time survives only if it is positive and today; in every
     * other case the result is 0.
     */
    public static long resolveDoneTime(Series stored, Series fresh) {
        long millisPerSecond = 1000;
        boolean storedAiring = EpisodeDates.isAiringToday(stored, System.currentTimeMillis() / millisPerSecond);
        boolean freshAiring = EpisodeDates.isAiringToday(fresh, System.currentTimeMillis() / millisPerSecond);
        long now = System.currentTimeMillis() / millisPerSecond;
        boolean discard = true;
        // A stored air time of 0 counts as already passed, so only the isAiringToday checks gate that
        // case.
        boolean episodeChanged = !Intrinsics.areEqual(fresh.last, stored.last) || stored.effectiveNextAirTime() <= now;
        if (storedAiring && !freshAiring && episodeChanged) {
            // mark as done today, at the time of day the episode aired
            long airTimeSeconds = stored.effectiveNextAirTime();
            Calendar airTime = Calendar.getInstance();
            airTime.setTimeInMillis(airTimeSeconds * 1000);
            Calendar today = Calendar.getInstance();
            // Calendar fields 11, 12, 13 and 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
            // The result keeps today's date but takes the air time's clock time, so an air time of
            // 21:30:15 yields today at 21:30:15.000.
            today.set(11, airTime.get(11));
            today.set(12, airTime.get(12));
            today.set(13, airTime.get(13));
            today.set(14, 0);
            return today.getTimeInMillis() / millisPerSecond;
        }
        long done = stored.done;
        // A done time from an earlier day is dropped. A series therefore counts as done only on
        // the day it was marked.
        if (done > 0 && EpisodeDates.isToday(done)) {
            discard = false;
        }
        if (discard) {
            return 0L;
        }
        return done;
    }

    /**
     * Falls back to "all" both when the key is unset and when the stored value is null.
     */
    public final String getNotifyMode() {
        String mode = this.prefs.getString("notify_mode", "all");
        return mode != null ? mode : "all";
    }

    /**
     * Builds a new list on each call, so callers can change it freely without touching stored data
     * until they pass it to save. Only "id" is read with getInt. A missing or non-numeric id
     * throws, and the loop stops there. Missing strings come back as "" from optString, and
     * missing longs as 0 from optLong.
     */
    public final ArrayList<Series> getAll() {
        ArrayList<Series> list;
        synchronized (LOCK) {
            list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(this.prefs.getString("list", "[]"));
                int length = array.length();
                for (int index = 0; index < length; index++) {
                    JSONObject item = array.getJSONObject(index);
                    int id = item.getInt("id");
                    String title = item.optString("title");
                    Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                    String url = item.optString("url");
                    Intrinsics.checkNotNullExpressionValue(url, "optString(...)");
                    String image = item.optString("image");
                    Intrinsics.checkNotNullExpressionValue(image, "optString(...)");
                    long next = item.optLong("next");
                    String label = item.optString("label");
                    Intrinsics.checkNotNullExpressionValue(label, "optString(...)");
                    String date = item.optString("date");
                    Intrinsics.checkNotNullExpressionValue(date, "optString(...)");
                    String last = item.optString("last");
                    Intrinsics.checkNotNullExpressionValue(last, "optString(...)");
                    // older entries have no "seen"; they fall back to "last"
                    String seen = item.optString(item.has("seen") ? "seen" : "last");
                    Intrinsics.checkNotNull(seen);
                    list.add(new Series(id, title, url, image, next, label, date, last, seen, item.optLong("done")));
                }
            } catch (Exception unused) {
                // unreadable data: keep what was parsed so far
            }
        }
        return list;
    }

    /**
     * updates maps ids to freshly fetched Series. Bookmarks absent from the map are kept
     * unchanged, and map entries with no matching bookmark are ignored. The stored id and url are
     * never replaced.
     */
    public final void applyUpdates(HashMap updates) {
        synchronized (LOCK) {
            ArrayList<Series> stored = getAll();
            ArrayList<Series> merged = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(stored, 10));
            Iterator<Series> it = stored.iterator();
            while (it.hasNext()) {
                Series series = it.next();
                // series.id is boxed to an Integer for this lookup, so the map's keys must be
                // Integer ids.
                Series update = (Series) updates.get(series.id);
                if (update != null) {
                    // The stored title and image are kept whenever StringsKt.isBlank accepts the update's
                    // value.
                    String title = StringsKt.isBlank(update.title) ? series.title : update.title;
                    String image = StringsKt.isBlank(update.image) ? series.image : update.image;
                    long nextAirTime = update.nextAirTime;
                    String label = update.label;
                    String date = update.date;
                    String last = update.last;
                    // Mask 5 sets only bits 1 and 4, which copy never tests, so every value passed
                    // here is used. The stored seen value is kept unless both seen and last are
                    // empty. A new bookmark with seen "" and last "" takes the update's last as
                    // seen.
                    series = Series.copy(series, title, image, nextAirTime, label, date, last, !(series.seen.length() == 0 && series.last.length() == 0) ? series.seen : last, resolveDoneTime(series, update), 5);
                }
                merged.add(series);
            }
            // Saving inside the lock keeps another writer from reading the list between this
            // rebuild and its write.
            save(merged);
        }
    }

    /**
     * Reads a freshly parsed copy and scans it in order. It returns true on the first matching id.
     */
    public final boolean isBookmarked(int id) {
        ArrayList<Series> list = getAll();
        if (list.isEmpty()) {
            return false;
        }
        for (Series series : list) {
            if (series.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every entry with this id, including duplicates. It then leaves the "series_<id>" topic
     * outside the lock, even if the id was never bookmarked.
     */
    public final void remove(int id) {
        synchronized (LOCK) {
            ArrayList<Series> stored = getAll();
            ArrayList<Series> kept = new ArrayList<>();
            for (Series series : stored) {
                if (series.id != id) {
                    kept.add(series);
                }
            }
            save(kept);
        }
        // leave the topic of the removed series
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        String topic = "series_" + id;
        messaging.getClass();
        messaging.unsubscribeFromTopic(topic);
    }

    /**
     * Writes the same ten keys that getAll reads, so a save followed by getAll keeps every field.
     * This method takes no lock itself, and callers that read, change and save hold LOCK. Any
     * exception is rethrown unchanged through sneakyThrow.
     */
    public final void save(ArrayList<Series> list) {
        try {
            JSONArray array = new JSONArray();
            Iterator<Series> it = list.iterator();
            while (it.hasNext()) {
                Series series = it.next();
                array.put(new JSONObject().put("id", series.id).put("title", series.title).put("url", series.url).put("image", series.image).put("next", series.nextAirTime).put("label", series.label).put("date", series.date).put("last", series.last).put("seen", series.seen).put("done", series.done));
            }
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background, so a later getAll already sees the new list.
            this.prefs.edit().putString("list", array.toString()).apply();
            Context appCtx = this.appContext;
            Intrinsics.checkNotNullExpressionValue(appCtx, "appCtx");
            MySeriesWidgetUpdater.update(appCtx);
            WidgetRefresher.refresh(appCtx);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void setNotifyMode(String mode) {
        this.prefs.edit().putString("notify_mode", mode).apply();
    }

    /**
     * Logs the current state in debuggable builds, then issues topic requests. Each Task gets a
     * SubscriptionListener carrying the topic and 1 for a leave or 0 for a join.
     */
    public final void syncTopics() {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        Intrinsics.checkNotNullExpressionValue(messaging, "getInstance(...)");
        Context appCtx = this.appContext;
        Intrinsics.checkNotNullExpressionValue(appCtx, "appCtx");
        SharedPreferences settings = appCtx.getApplicationContext().getSharedPreferences("settings", 0);
        String message = "syncTopics: notifications=" + settings.getBoolean("notifications", true) + " mode=" + getNotifyMode() + " bookmarks=" + getAll().size();
        Intrinsics.checkNotNullParameter(message, "msg");
        // log only in debuggable builds
        if ((appCtx.getApplicationInfo().flags & 2) != 0) {
            Log.d("TTSDEBUG", message);
        }
        SharedPreferences settings2 = appCtx.getApplicationContext().getSharedPreferences("settings", 0);
        boolean enabled = settings2.getBoolean("notifications", true);
        // The "notifications" setting defaults to true when it has never been stored.
        if (!enabled) {
            // notifications off: leave every topic
            Task<Void> newEpisodesResult = messaging.unsubscribeFromTopic("new_episodes");
            newEpisodesResult.addOnCompleteListener(new SubscriptionListener(this, "new_episodes", 1));
            Task<Void> appUpdatesResult = messaging.unsubscribeFromTopic("app_updates");
            appUpdatesResult.addOnCompleteListener(new SubscriptionListener(this, "app_updates", 1));
            for (Series series : getAll()) {
                String topic = "series_" + series.id;
                Task<Void> seriesResult = messaging.unsubscribeFromTopic(topic);
                seriesResult.addOnCompleteListener(new SubscriptionListener(this, topic, 1));
            }
            return;
        }
        // new_episodes is joined or left by the mode, while app_updates and the series topics are
        // always joined here.
        if (getNotifyMode().equals("favorites")) {
            // only bookmarked series: leave the general topic
            Task<Void> newEpisodesResult = messaging.unsubscribeFromTopic("new_episodes");
            newEpisodesResult.addOnCompleteListener(new SubscriptionListener(this, "new_episodes", 1));
        } else {
            Task<Void> newEpisodesResult = messaging.subscribeToTopic("new_episodes");
            newEpisodesResult.addOnCompleteListener(new SubscriptionListener(this, "new_episodes", 0));
        }
        Task<Void> appUpdatesResult = messaging.subscribeToTopic("app_updates");
        appUpdatesResult.addOnCompleteListener(new SubscriptionListener(this, "app_updates", 0));
        // Topic names use "series_" plus the id, the same form that remove leaves.
        for (Series series : getAll()) {
            String topic = "series_" + series.id;
            Task<Void> seriesResult = messaging.subscribeToTopic(topic);
            seriesResult.addOnCompleteListener(new SubscriptionListener(this, topic, 0));
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

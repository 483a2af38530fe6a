/*
 * Starts a background refresh of all bookmarked series. syncSeries reads the bookmarks and returns
 * early when there are none or when the last recorded sync is too recent. Otherwise it stores the
 * new sync time and hands the ids, base URL, store and callback to a BackgroundTask on a
 * single-thread executor, so syncs run one at a time in submission order.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class SeriesSyncHelper {
    /**
     * A single worker thread shared by every call, so a later sync waits for the earlier one to
     * finish.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void syncSeries(Context context, String baseUrl, long minIntervalMs, Function0 callback) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");

        BookmarkStore bookmarkStore = new BookmarkStore(context);

        ArrayList<Series> allBookmarks = bookmarkStore.getAll();

        ArrayList<Integer> inputIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allBookmarks, 10));
        for (Series series : allBookmarks) {
            inputIds.add(series.id);
        }
        List ids = inputIds;

        // With no bookmarks, nothing is recorded, so the throttle time is left unchanged.
        if (ids.isEmpty()) {
            return;
        }

        // Throttle: skip if synced too recently
        long now = System.currentTimeMillis();
        // A minIntervalMs of 0 or less turns the throttle off. For example, with an interval of
        // 3600000 and a last sync 1000000 ms ago, the call returns without doing any work.
        if (minIntervalMs > 0) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("settings", 0);
            long lastSync = prefs.getLong("last_series_sync", 0);
            if (now - lastSync < minIntervalMs) {
                return;
            }
        }

        // Record sync time
        context.getApplicationContext().getSharedPreferences("settings", 0).edit().putLong("last_series_sync", now).apply();

        BackgroundTask task = new BackgroundTask(baseUrl, ids, bookmarkStore, callback);
        executor.execute(task);
    }

}

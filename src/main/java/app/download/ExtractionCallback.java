/*
 * Invoked with a download item and a boolean success flag once extraction ends. Under
 * DownloadManager.lock it removes the item's task and checks whether the item is still in the
 * items list. It then saves state. Notifications, the sound, and optional archive deletion happen
 * only for a listed item. Listeners are told of the change in every case.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import app.downloads.ui.AppHelpers;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Callback that runs when a download completes extraction.
 *
 * Drops the item's task; if the item is still listed, either reports the
 * failure or plays the completion sound and optionally deletes the archive.
 */
public final class ExtractionCallback extends Lambda implements Function2 {
    /**
     * Stateless, so one shared instance serves every call; arity 2 matches the item and flag
     * arguments.
     */
    public static final ExtractionCallback INSTANCE = new ExtractionCallback(2);

    public ExtractionCallback(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object itemObj, Object successObj) {
        DownloadItem item = (DownloadItem) itemObj;
        // Unboxing the flag means a null successObj throws a NullPointerException.
        boolean success = (Boolean) successObj;

        boolean stillListed = false;

        // The same lock guards tasksById and items, so task removal and the membership check see
        // one consistent state.
        synchronized (DownloadManager.lock) {
            DownloadManager.tasksById.remove(item.id);
            ArrayList collection = DownloadManager.items;
            // stillListed becomes true only when the item is still listed. All notifications below
            // depend on it.
            if (!(collection instanceof Collection) || !collection.isEmpty()) {
                Iterator iterator = collection.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    DownloadItem it = (DownloadItem) iterator.next();
                    if (Intrinsics.areEqual(it.id, item.id)) {
                        stillListed = true;
                        break;
                    }
                } while (true);
            }
        }

        // Runs after the task is removed, whether or not the item is still listed.
        DownloadManager.saveState();

        if (stillListed) {
            // A non-empty extractError takes precedence over the success flag.
            if (item.extractError.length() > 0) {
                Context context = DownloadManager.appContext;
                if (context == null) {
                    // If appContext has not been set, this throws instead of showing the
                    // notification.
                    Intrinsics.throwUninitializedPropertyAccessException("app");
                    throw null;
                }
                String contentText = item.name + " \u2022 " + item.extractError;
                AppHelpers.showDownloadDone(context, item, "Extraction failed", contentText);
            } else if (success) {
                Context context = DownloadManager.appContext;
                if (context == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("app");
                    throw null;
                }
                Context applicationContext = context.getApplicationContext();
                // The sound is posted to the main looper, so playback starts there and not on the
                // calling thread.
                new Handler(Looper.getMainLooper()).post(new NotificationSoundTask(applicationContext, 0));

                Context app = DownloadManager.appContext;
                if (app == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("app");
                    throw null;
                }
                SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("settings", 0);
                // Deletion is opt-in, because the setting defaults to false.
                if (prefs.getBoolean("delete_archive", false)) {
                    DownloadManager.deleteFiles(item);
                    item.finalPath = "";
                    item.archiveDeleted = true;
                    // State is saved a second time so the stored record shows the cleared path and
                    // the deleted archive.
                    DownloadManager.saveState();
                }
            }
        }

        // Listeners are notified even when the item was removed, so the UI can refresh.
        DownloadManager.notifyChanged();
        return Unit.INSTANCE;
    }
}

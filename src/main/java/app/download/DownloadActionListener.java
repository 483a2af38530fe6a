/*
 * A click handler shared by several buttons: which selects the action and arg holds its input.
 * Case 0 toggles a download between paused and running by its DownloadStatus ordinal. Case 1
 * either cancels an archive extraction that is running or starts one for a completed archive. Any
 * other value runs a Function0 callback. Starting an extraction marks the item and registers an
 * ArchiveExtractionTask in DownloadManager.tasksById while holding DownloadManager.lock, then
 * starts DownloadService and queues the task on DownloadManager.serialExecutor.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.obsatra.app.DownloadService;
import com.obsatra.app.DownloadsActivity;

import java.util.HashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. arg must match that branch: a String id for 0 and 1, and a
     * Function0 otherwise, or the cast throws ClassCastException.
     */
    public final int which;
    public final Object arg;

    public DownloadActionListener(int which, Object arg) {
        this.which = which;
        this.arg = arg;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (which) {
            case 0: {
                String id = (String) arg;
                Intrinsics.checkNotNullParameter(id, "$id");

                DownloadManager downloadManager = DownloadManager.INSTANCE;
                // A null result means the id is no longer listed, and the click does nothing.
                DownloadItem item = DownloadManager.findItem(id);

                if (item != null) {
                    // States 0 and 1 get paused, states 2 and 5 get resumed
                    int ordinal = item.state.ordinal();
                    // Any other ordinal, such as 3 or 4, falls through with no action.
                    if (ordinal != 0 && ordinal != 1) {
                        if (ordinal == 2 || ordinal == 5) {
                            DownloadManager.resumeDownload(id);
                        }
                    } else {
                        DownloadManager.pauseDownload(id);
                    }
                }
                break;
            }
            case 1: {
                String id = (String) this.arg;
                Intrinsics.checkNotNullParameter(id, "$id");
                DownloadManager downloadManager = DownloadManager.INSTANCE;
                DownloadItem item = DownloadManager.findItem(id);

                if (item != null) {
                    // A click during extraction cancels it through cancelTask instead of starting
                    // a second one.
                    if (item.extracting) {
                        DownloadManager.cancelTask(id);
                    } else {
                        // The item is looked up again. Extraction starts only when it is COMPLETED
                        // and isArchive() is true; otherwise the click has no effect.
                        DownloadItem it = DownloadManager.findItem(id);
                        if (it != null && it.state == DownloadStatus.COMPLETED && it.isArchive()) {

                            ArchiveExtractionTask task;
                            Object lock = DownloadManager.lock;
                            synchronized (lock) {
                                // Checking again while holding the lock means two quick clicks
                                // register at most one task per id. break leaves the whole switch
                                // and releases the lock.
                                if (it.extracting || DownloadManager.tasksById.containsKey(id)) break;
                                // The progress fields are reset so that a repeated extraction
                                // starts from zero with no earlier error text.
                                it.extracting = true;
                                it.preparing = true;
                                it.extractDone = 0L;
                                it.extractTotal = 0L;
                                it.extractError = "";
                                Context context = DownloadManager.appContext;
                                // appContext must be set before any click arrives; otherwise an
                                // UninitializedPropertyAccessException naming app is thrown.
                                if (context == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("app");
                                    throw null;
                                }
                                task = new ArchiveExtractionTask(context, it);
                                HashMap tasks = DownloadManager.tasksById;
                                tasks.put(id, task);
                            }
                            // A failure to start the service is swallowed, so the task is still
                            // queued below.
                            try {
                                Context context = DownloadManager.appContext;
                                if (context == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("app");
                                    throw null;
                                }
                                Intent intent = new Intent(context, DownloadService.class);
                                // From API 26 the start goes through startForegroundService. Older versions call
                                // startService.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    androidx.core.content.ContextCompat.startForegroundService(context, intent);
                                } else {
                                    context.startService(intent);
                                }
                            } catch (Exception ignored) {}
                            // The task is queued only after extracting is set and the tasksById
                            // entry exists, so the next click on this id takes the cancel branch.
                            DownloadManager.serialExecutor.execute(task);
                            DownloadManager.notifyChanged();
                            break;
                        }
                    }
                }
                break;
            }
            default:
                // For any which other than 0 or 1, arg is a callback and it is invoked directly.
                Function0 onBack = (Function0) arg;
                Intrinsics.checkNotNullParameter(onBack, "$onBack");
                onBack.invoke();
                break;
        }
    }
}

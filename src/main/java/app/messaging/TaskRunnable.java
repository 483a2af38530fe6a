/*
 * Runs one of three jobs chosen by caseId, casting target, payload and extra to the types that job
 * needs. Case 1 is a download worker: it claims unfinished chunks from a boolean array, downloads
 * them into a file channel and retries them under a failure limit. Case 2 sets a bitmap on an
 * image view whose tag still matches. Case 3 asks whether an item already in the downloads list
 * should be downloaded again.
 */
package app.messaging;

import app.download.DeferredActionTask;
import app.download.DialogConfirmListener;
import app.download.DownloadItem;
import app.download.DownloadRequest;
import app.download.Downloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.obsatra.app.MainActivity;

import java.nio.channels.FileChannel;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run. Any value other than 1, 2 or 3 makes run return without doing
     * anything.
     */
    public final int caseId;
    public final Object extra;
    public final Object payload;
    public final Object target;

    public TaskRunnable(Object target, Object payload, Object extra, int caseId) {
        this.caseId = caseId;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.caseId) {
            case 1:
                Downloader downloader = (Downloader) this.target;
                FileChannel channel = (FileChannel) this.payload;
                // The claimed array is also its own lock. A true slot means a worker is currently
                // downloading that chunk.
                final boolean[] claimed = (boolean[]) this.extra;
                Intrinsics.checkNotNullParameter(downloader, "this$0");
                Intrinsics.checkNotNullParameter(claimed, "$claimed");
                Intrinsics.checkNotNull(channel);
                byte[] buf = new byte[131072];
                // Counts failures in a row; reset once a chunk completes
                int consecutiveErrors = 0;
                while (true) {
                    if (downloader.isStopped()) {
                        return;
                    }
                    Integer chunkIndex;
                    // Scanning and marking happen under one lock, so two workers sharing this
                    // array can never claim the same slot.
                    synchronized (claimed) {
                        chunkIndex = null;
                        int slot = 0;
                        int length = claimed.length;
                        while (true) {
                            if (slot >= length) {
                                break;
                            } else if (!claimed[slot] && downloader.task.chunkPositions[slot] <= downloader.task.getChunkEnd(slot)) {
                                claimed[slot] = true;
                                chunkIndex = Integer.valueOf(slot);
                                break;
                            } else {
                                slot++;
                            }
                        }
                    }
                    // No eligible chunk is left, so this worker exits even if other slots are
                    // still claimed.
                    if (chunkIndex == null) {
                        break;
                    }
                    final int index = chunkIndex.intValue();
                    long posBefore = downloader.task.chunkPositions[index];
                    try {
                        downloader.downloadChunk(index, channel, buf);
                        consecutiveErrors = 0;
                    } catch (Exception ex) {
                        if (downloader.isStopped()) {
                            break;
                        }
                        // Partial progress restarts the count at 1, not 0, so the retry wait is
                        // called with 1.
                        if (downloader.task.chunkPositions[index] > posBefore) {
                            // Some progress was made — not a persistent failure
                            consecutiveErrors = 1;
                        } else {
                            consecutiveErrors++;
                        }
                        // The ninth failure in a row without progress ends the worker, while
                        // counts 1 through 8 wait and retry. Only the first error message is kept.
                        if (consecutiveErrors > 8) {
                            String message = Downloader.describeError(ex);
                            if (downloader.errorMessage == null) downloader.errorMessage = message;
                            downloader.disconnectAll();
                            return;
                        } else {
                            downloader.waitBeforeRetry(consecutiveErrors);
                            continue;
                        }
                    } finally {
                        // This runs on success, stop, retry and give-up alike. Because it runs
                        // before continue rescans, the same chunk can be claimed again at its new
                        // position.
                        synchronized (claimed) { claimed[index] = false; }
                    }
                }
                // break exits to here
                return;
            // The bitmap is applied only if the view's tag still equals the payload string;
            // otherwise it is dropped.
            case 2:
                ImageView imageView = (ImageView) this.target;
                Intrinsics.checkNotNullParameter(imageView, "$view");
                Bitmap bitmap = (Bitmap) this.extra;
                Intrinsics.checkNotNullParameter(bitmap, "$bmp");
                if (Intrinsics.areEqual(imageView.getTag(), (String) this.payload)) {
                    imageView.setImageBitmap(bitmap);
                    return;
                }
                return;
            // The confirm action is built first. The dialog is shown only while the activity is
            // neither finishing nor destroyed; otherwise nothing happens.
            case 3:
                Activity activity = (MainActivity) this.target;
                DownloadItem existing = (DownloadItem) this.payload;
                DownloadRequest req = (DownloadRequest) this.extra;
                int flags = MainActivity.NO_FLAGS;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(req, "$req");
                final DeferredActionTask onConfirm = new DeferredActionTask(req, 3, activity);
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    String state;
                    // Ordinals 1 and 3 both read as "downloading now", and any ordinal above 5
                    // throws NoWhenBranchMatchedException.
                    switch (existing.state.ordinal()) {
                        case 0: state = "waiting"; break;
                        case 3: state = "downloading now"; break;
                        case 2: state = "paused"; break;
                        case 4: state = "finished"; break;
                        case 5: state = "failed"; break;
                        case 1: state = "downloading now"; break;
                        default: throw new NoWhenBranchMatchedException();
                    }
                    AlertDialog.Builder listenerBase = new AlertDialog.Builder(activity);
                    listenerBase.setTitle("Already in your downloads");
                    listenerBase.setMessage("\"" + existing.name + "\" is already in your Downloads list (" + state + ").\n\nDo you want to download it again?");
                    // Confirming runs the deferred action through the listener with index 2.
                    // Cancel has no listener and just dismisses the dialog.
                    listenerBase.setPositiveButton("Download again", new DialogConfirmListener(2, onConfirm));
                    listenerBase.setNegativeButton("Cancel", null);
                    listenerBase.show();
                }
                return;
        }
    }
}

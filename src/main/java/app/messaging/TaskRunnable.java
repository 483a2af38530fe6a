package app.messaging;

import a2.d_2;
import app.download.DeferredActionTask;
import app.download.DialogConfirmListener;
import app.download.DownloadItem;
import app.download.DownloadRequest;
import app.download.Downloader;
import async.RpcCallback;
import dialog.DialogParams;
import emojiconfig.EmojiConfigFactory;
import emojiinit.FontLoadTask;
import emojiinit.WidgetRefresher;
import errors.UnhandledCaseException;
import ui.ListenerBase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.emoji2.text.k_2;
import androidx.emoji2.text.p_2;
import androidx.emoji2.text.q_2;

import com.obsatra.app.MainActivity;

import java.nio.channels.FileChannel;
import java.util.concurrent.ThreadPoolExecutor;

public final class TaskRunnable implements Runnable {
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
        // caseId picks which of the unrelated jobs below this runnable performs; the meaning of
        // target, payload and extra depends on it.
        switch (this.caseId) {
            case 0:
                Intent intent = (Intent) this.payload;
                RpcCallback completion = (RpcCallback) this.extra;
                IntentHandlerService handler = (IntentHandlerService) this.target;
                handler.getClass();
                try {
                    handler.handleIntent(intent);
                    return;
                } finally {
                    // Runs even when handleIntent throws, so whoever waits on the completion is
                    // always released; the exception still propagates.
                    completion.complete(null);
                }
            case 1:
                Downloader downloader = (Downloader) this.target;
                FileChannel channel = (FileChannel) this.payload;
                final boolean[] claimed = (boolean[]) this.extra;
                d_2.e(downloader, "this$0");
                d_2.e(claimed, "$claimed");
                d_2.b(channel);
                // 131072 = 128 × 1024 bytes, reused by this worker for every chunk it downloads.
                byte[] buf = new byte[131072];
                // Counts failures in a row; reset once a chunk completes
                int consecutiveErrors = 0;
                while (true) {
                    if (downloader.isStopped()) {
                        return;
                    }
                    Integer chunkIndex;
                    // Claims are made under the lock on the shared array, so two workers never
                    // pick the same slot.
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
                    if (chunkIndex == null) {
                        break;
                    }
                    final int index = chunkIndex.intValue();
                    long posBefore = downloader.task.chunkPositions[index];
                    try {
                        downloader.downloadChunk(index, channel, buf);
                        consecutiveErrors = 0;
                    } catch (Exception ex) {
                        // Failures seen after a stop request are neither counted nor reported.
                        if (downloader.isStopped()) {
                            break;
                        }
                        // Progress before the failure restarts the count at 1 rather than 0, so
                        // the retry still waits.
                        if (downloader.task.chunkPositions[index] > posBefore) {
                            // Some progress was made — not a persistent failure
                            consecutiveErrors = 1;
                        } else {
                            consecutiveErrors++;
                        }
                        // Nine failures in a row without progress end this worker; only the first
                        // error message is kept.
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
                        // Released on success, failure and continue alike, so any worker can pick
                        // the slot up again while bytes remain.
                        synchronized (claimed) { claimed[index] = false; }
                    }
                }
                // break exits to here
                return;
            case 2:
                ImageView imageView = (ImageView) this.target;
                d_2.e(imageView, "$view");
                Bitmap bitmap = (Bitmap) this.extra;
                d_2.e(bitmap, "$bmp");
                // The bitmap is applied only if the view's current tag still matches payload, so a
                // view rebound to another key keeps its own image.
                if (d_2.a(imageView.getTag(), (String) this.payload)) {
                    imageView.setImageBitmap(bitmap);
                    return;
                }
                return;
            case 3:
                Activity activity = (MainActivity) this.target;
                DownloadItem existing = (DownloadItem) this.payload;
                DownloadRequest req = (DownloadRequest) this.extra;
                int flags = MainActivity.NO_FLAGS;
                d_2.e(activity, "this$0");
                d_2.e(req, "$req");
                final DeferredActionTask onConfirm = new DeferredActionTask(req, 3, activity);
                // No dialog is shown on an activity that is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    String state;
                    // Ordinals 1 and 3 both read "downloading now"; an unknown ordinal throws
                    // rather than showing a blank state.
                    switch (existing.state.ordinal()) {
                        case 0: state = "waiting"; break;
                        case 3: state = "downloading now"; break;
                        case 2: state = "paused"; break;
                        case 4: state = "finished"; break;
                        case 5: state = "failed"; break;
                        case 1: state = "downloading now"; break;
                        default: throw new UnhandledCaseException();
                    }
                    ListenerBase listenerBase = new ListenerBase(activity);
                    DialogParams params = (DialogParams) listenerBase.params;
                    params.title = "Already in your downloads";
                    params.message = "\"" + existing.name + "\" is already in your Downloads list (" + state + ").\n\nDo you want to download it again?";
                    params.positiveText = "Download again";
                    params.positiveListener = new DialogConfirmListener(2, onConfirm);
                    params.negativeText = "Cancel";
                    params.negativeListener = null;
                    listenerBase.show();
                }
                return;
            default:
                FontLoadTask loader = (FontLoadTask) this.target;
                WidgetRefresher handlerWrapper = (WidgetRefresher) this.payload;
                ThreadPoolExecutor executorService = (ThreadPoolExecutor) this.extra;
                loader.getClass();
                try {
                    q_2 mMetadataRepoLoaderCompat = EmojiConfigFactory.createDefault(loader.context);
                    if (mMetadataRepoLoaderCompat != null) {
                        p_2 mMetadataRepoLoader = (p_2) mMetadataRepoLoaderCompat.a;
                        synchronized (mMetadataRepoLoader.d) {
                            mMetadataRepoLoader.f = executorService;
                        }
                        mMetadataRepoLoaderCompat.a.a(new k_2(handlerWrapper, executorService));
                        return;
                    }
                    // Thrown inside the try, so a missing provider also goes through the failure
                    // path below.
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                } catch (Throwable fail) {
                    // On any failure the handler is notified and the executor is shut down.
                    handlerWrapper.onFailed(fail);
                    executorService.shutdown();
                    return;
                }
        }
    }
}

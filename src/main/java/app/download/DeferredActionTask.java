/*
 * Packs one of four deferred actions into a no-argument function whose invoke returns Unit in
 * every branch. Kind 0 deletes a download and slides its swiped row back if the item survives.
 * Kind 1 asks the media scanner to index an extracted file. Kind 2 publishes a MediaStore entry.
 * Any other kind starts a download once storage permission allows.
 */
package app.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.obsatra.app.MainActivity;
import com.obsatra.app.SwipeRowLayout;

import java.io.File;

import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Deferred callback. The types of target and extra depend on `kind`: 0 takes an id String and a
 * SwipeRowLayout, 1 an ArchiveExtractionTask and a File, 2 a ContentResolver and a Uri, and any other
 * value a DownloadRequest and a MainActivity.
 */
public final class DeferredActionTask extends Lambda implements Function0 {
    public final int kind;
    public final Object target;
    public final Object extra;

    public DeferredActionTask(Object target, int kind, Object extra) {
        super(0);
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }


    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        boolean removed;
        switch (this.kind) {
            case 0:
                DownloadManager downloadManager = DownloadManager.INSTANCE;
                String id = (String) this.target;
                Intrinsics.checkNotNullParameter(id, "id");
                // The removal runs under DownloadManager.lock, so it cannot interleave with other
                // changes to items that take the same lock.
                synchronized (DownloadManager.lock) {
                    removed = CollectionsKt.removeAll(DownloadManager.items, new SwitchLambda(0, id));
                }
                // The part file is deleted and state is saved only when an item was actually
                // removed, so a second call for the same id does nothing here.
                if (removed) {
                    DownloadManager.getPartFile(id).delete();
                    DownloadManager.saveState();
                    DownloadManager.notifyChanged();
                }
                // If the item is still listed because nothing was removed, the swiped row slides
                // back to x 0 and full opacity over 160 ms.
                if (DownloadManager.findItem((String) this.target) != null) {
                    ((SwipeRowLayout) this.extra).animate().translationX(0.0f).alpha(1.0f).setDuration(160L).start();
                }
                return Unit.INSTANCE;
            case 1:
                MediaScannerConnection.scanFile(((ArchiveExtractionTask) this.target).context, new String[]{((File) this.extra).getAbsolutePath()}, null, null);
                return Unit.INSTANCE;
            case 2:
                ContentValues contentValues = new ContentValues();
                // Setting is_pending to 0 marks the entry as finished, which makes it visible to
                // other apps.
                contentValues.put("is_pending", Integer.valueOf(0));
                ((ContentResolver) this.target).update((Uri) this.extra, contentValues, null, null);
                return Unit.INSTANCE;
            default:
                DownloadRequest downloadRequest = (DownloadRequest) this.target;
                downloadRequest.permissionAsked = true;
                // From API 29 on, no WRITE_EXTERNAL_STORAGE grant is needed, so the check is
                // skipped; on older versions, 0 means PERMISSION_GRANTED.
                boolean granted = Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission((MainActivity) this.extra, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
                MainActivity mainActivity = (MainActivity) this.extra;
                if (granted) {
                    mainActivity.startDownload(downloadRequest);
                } else {
                    // The request is parked on the activity so it is still available when the
                    // permission result comes back.
                    mainActivity.pendingDownload = downloadRequest;
                    mainActivity.storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                }
                return Unit.INSTANCE;
        }
    }
}

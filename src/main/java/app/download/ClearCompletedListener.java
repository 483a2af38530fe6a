/*
 * Handles the confirming button of a dialog by removing finished downloads from the shared
 * download list. While holding DownloadManager.lock it picks the items whose state is COMPLETED
 * and that are not extracting, removes them from DownloadManager.items and collects their ids.
 * Deleting part files, saving and the change notice then run after the lock is released.
 */
package app.download;

import android.content.DialogInterface;

import com.obsatra.app.DownloadsActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ClearCompletedListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {

        DownloadManager downloadManager = DownloadManager.INSTANCE;
        List<String> removedIds;
        Object lock = DownloadManager.lock;
        // Filtering and removal happen in one hold of the lock, so the removed set is exactly the
        // one that was selected.
        synchronized (lock) {
            List items = DownloadManager.items;

            List completed = new ArrayList();
            for (Object element : items) {
                DownloadItem it = (DownloadItem) element;
                // An item that is still extracting stays in the list even when it is COMPLETED.
                if (it.state == DownloadStatus.COMPLETED && !it.extracting) {
                    completed.add(element);
                }
            }

            DownloadManager.items.removeAll(completed);

            ArrayList<String> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(completed, 10));
            for (Object item : completed) {
                DownloadItem dl = (DownloadItem) item;
                ids.add(dl.id);
            }
            removedIds = ids;
        }

        for (String id : removedIds) {
            DownloadManager downloadManager2 = DownloadManager.INSTANCE;
            // Each removed id's part file is deleted after the lock is released.
            DownloadManager.getPartFile(id).delete();
        }

        // When nothing was removed, both saveState and notifyChanged are skipped.
        if (!removedIds.isEmpty()) {
            DownloadManager.saveState();
            DownloadManager.notifyChanged();
        }
    }
}

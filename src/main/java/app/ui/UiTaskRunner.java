package app.ui;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.ServiceCompat;

import app.download.DownloadItem;
import app.download.DownloadManager;
import app.downloads.ui.AppHelpers;

import com.obsatra.app.DownloadService;

import java.util.ArrayList;

/**
 * Runnables posted on the main thread; kind 6 is the download service's one-second poll: it refreshes
 * the progress notification and stops the service once nothing is active.
 */
public final class UiTaskRunner implements Runnable {
    public final int kind;
    public final Object target;

    public UiTaskRunner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        DownloadService service = (DownloadService) target;
        ArrayList<DownloadItem> active = DownloadManager.getActiveItems();
        if (active.isEmpty()) {
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
            service.releaseWakeLock();
            service.stopSelf();
            return;
        }
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(4242, AppHelpers.buildProgressNotification(service, active));
        service.getHandler().postDelayed(this, 1000L);
    }
}

/*
 * Builds the download notification channels. Each call returns a new channel object, and the fixed
 * id strings are what notifications name to post into them.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The download notification channels: progress (quiet) and finished downloads (API 26+).
 */
public final class ChannelFactory {

    private ChannelFactory() {
    }

    public static NotificationChannel progressChannel() {
        // IMPORTANCE_LOW shows progress updates without sound.
        return new NotificationChannel("downloads_progress", "Download progress", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel doneChannel() {
        return new NotificationChannel("downloads_done", "Finished downloads", NotificationManager.IMPORTANCE_DEFAULT);
    }
}

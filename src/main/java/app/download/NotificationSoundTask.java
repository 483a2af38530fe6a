/*
 * A Runnable whose behaviour is chosen by taskType. ExtractionCallback posts it to the main looper
 * with type 0, which plays the default notification sound with notification audio attributes. The
 * currently playing ringtone is kept in the static field AppHelpers.currentRingtone. Each new
 * sound stops the previous one, so at most one sound started here plays at a time. Exceptions are
 * caught inside run, so they never reach the Handler.
 */
package app.download;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;

import app.downloads.ui.AppHelpers;

/**
 * One runnable per taskType. 0 plays the notification sound.
 */
public final class NotificationSoundTask implements Runnable {
    /**
     * Only 0 has a case; any other value makes run return without doing anything.
     */
    public final int taskType;
    public final Context context;

    public NotificationSoundTask(Context context, int i) {
        this.taskType = i;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                // Plays the default notification sound, stopping the one still playing.
                Context context = this.context;
                try {
                    Ringtone ringtone = RingtoneManager.getRingtone(context,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // getRingtone can return null when no default sound resolves, in which case
                    // nothing plays.
                    if (ringtone != null) {
                        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                        Ringtone previous = AppHelpers.currentRingtone;
                        if (previous != null) {
                            previous.stop();
                        }
                        // The new ringtone is stored before play, so the next run can stop it.
                        AppHelpers.currentRingtone = ringtone;
                        ringtone.play();
                    }
                } catch (Exception e) {
                }
                return;
            }
        }
    }
}

package app.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDelegateImpl;
import androidx.appcompat.app.AppLocalesStorageHelper;
import androidx.core.os.LocaleListCompat;
import androidx.profileinstaller.ProfileInstaller;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.downloads.ui.AppHelpers;

/**
 * One runnable per taskType. 0 plays the notification sound, 1 schedules profile writing, 2 writes
 * the profile, and any other value syncs app locales.
 */
public final class BackgroundTask2 implements Runnable {
    public final int taskType;
    public final Context context;

    public BackgroundTask2(Context context, int i) {
        this.taskType = i;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                // Plays the default notification sound, stopping the one still playing.
                Context context = this.context;
                // Any failure to get or play the sound is ignored silently.
                try {
                    Ringtone ringtone = RingtoneManager.getRingtone(context,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    if (ringtone != null) {
                        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                        // The playing ringtone is kept in AppHelpers.currentRingtone so that the
                        // next call can stop it first.
                        Ringtone previous = AppHelpers.currentRingtone;
                        if (previous != null) {
                            previous.stop();
                        }
                        AppHelpers.currentRingtone = ringtone;
                        ringtone.play();
                    }
                } catch (Exception e) {
                }
                return;
            }
            case 1:
                // Writes the app profile on a single background thread.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>())
                        .execute(new BackgroundTask2(this.context, 2));
                return;
            case 2:
                // Runnable::run runs the result callback on the thread that writes the profile.
                ProfileInstaller.writeProfile(this.context, Runnable::run, ProfileInstaller.EMPTY_DIAGNOSTICS, false);
                return;
            default: {
                // Hands the stored app locales over to the framework once, then enables the metadata service.
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 33) {
                    Context context = this.context;
                    ComponentName name = new ComponentName(context,
                            "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // An enabled holder service marks the sync as already done, so the block runs
                    // at most until it succeeds.
                    if (context.getPackageManager().getComponentEnabledSetting(name)
                            != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        LocaleListCompat locales;
                        if (sdk >= 33) {
                            Object localeManager = null;
                            // The LocaleManager is taken from the first activity delegate that is
                            // still alive and has a context.
                            Iterator<WeakReference<AppCompatDelegate>> iterator =
                                    AppCompatDelegate.sActivityDelegates.iterator();
                            while (iterator.hasNext()) {
                                AppCompatDelegate delegate = iterator.next().get();
                                if (delegate == null) {
                                    continue;
                                }
                                Context delegateContext = ((AppCompatDelegateImpl) delegate).mContext;
                                if (delegateContext == null) {
                                    continue;
                                }
                                localeManager = delegateContext.getSystemService("locale");
                                break;
                            }
                            if (localeManager != null) {
                                LocaleList list = AppCompatDelegate.Api33Impl.localeManagerGetApplicationLocales(localeManager);
                                locales = LocaleListCompat.wrap(list);
                            } else {
                                locales = LocaleListCompat.getEmptyLocaleList();
                            }
                        } else {
                            locales = AppCompatDelegate.sRequestedAppLocales;
                            if (locales == null) {
                                locales = LocaleListCompat.getEmptyLocaleList();
                            }
                        }
                        // Stored locales are copied to the framework only when it reports no app
                        // locales.
                        if (locales.isEmpty()) {
                            String storedLocales = AppLocalesStorageHelper.readLocales(context);
                            Object localeManager = context.getSystemService("locale");
                            if (localeManager != null) {
                                AppCompatDelegate.Api33Impl.localeManagerSetApplicationLocales(localeManager,
                                        AppCompatDelegate.Api24Impl.localeListForLanguageTags(storedLocales));
                            }
                        }
                        context.getPackageManager().setComponentEnabledSetting(name,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                // This flag is set on every SDK level, including below 33 where nothing is synced.
                AppCompatDelegate.sIsFrameworkSyncChecked = true;
                return;
            }
        }
    }
}

package app.tasks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.download.Available;
import app.download.DeferredTask;
import app.download.ErrorResult;
import app.download.Idle;
import app.download.SettingsErrorReporter;
import app.download.UpdateChecker;
import app.download.UpdateInfo;
import app.download.UpdateResult;

import app.download.PopupViews;

import backup.BackupFiles;

import com.obsatra.app.MainActivity;
import com.obsatra.app.SettingsActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Small jobs handed to a handler, a thread or an executor; `kind` picks the job and the types of
 * target and extra.
 */
public final class TaskDispatcher implements Runnable {
    public final Object target;
    public final int kind;
    public final Object extra;

    public TaskDispatcher(Object target, int kind, Object extra) {
        this.target = target;
        this.kind = kind;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5:
                // The popup whose page started a download is closed.
                ((MainActivity) target).dismissPopup((PopupViews) extra);
                return;
            case 6: {
                // Restores the backup at the Uri in extra (on a plain thread); the outcome is shown
                // on the UI thread.
                SettingsActivity activity = (SettingsActivity) target;
                try {
                    int added = BackupFiles.restoreBackup(activity, (Uri) extra);
                    activity.runOnUiThread(new DeferredTask(activity, added, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new SettingsErrorReporter(activity, e, 0));
                }
                return;
            }
            case 7:
                // The share intent in extra goes through the system chooser.
                ((Activity) target).startActivity(Intent.createChooser((Intent) extra, null));
                return;
            case 8: {
                // Update check (on UpdateChecker.executor): the check time is stored with the
                // manifest, which is kept only while it offers a newer version; the result goes to
                // the callback in extra on the main thread.
                Context context = (Context) target;
                UpdateResult result;
                try {
                    String json = UpdateChecker.fetchVersionJson();
                    UpdateInfo info = UpdateChecker.parseUpdateInfo(json);
                    SharedPreferences.Editor editor = context.getSharedPreferences("settings", 0).edit()
                            .putLong("update_checked_at", System.currentTimeMillis());
                    if (info.versionCode > UpdateChecker.getVersionCode(context)) {
                        editor.putString("update_json", json);
                        result = new Available(info);
                    } else {
                        editor.remove("update_json");
                        result = Idle.INSTANCE;
                    }
                    editor.apply();
                } catch (Exception e) {
                    result = new ErrorResult(UpdateChecker.describeError(e));
                }
                UpdateResult outcome = result;
                UpdateChecker.mainHandler.post(() -> ((Function1) extra).invoke(outcome));
                return;
            }
            case 9:
                // The update APK was downloaded: target is the done callback, extra the file.
                ((Function2) target).invoke(extra, null);
                return;
            case 10:
                // The update download failed with the exception in extra.
                ((Function2) target).invoke(null, UpdateChecker.describeError((Exception) extra));
                return;
            case 12:
                // Fallback finish of a broadcast whose work did not finish it in time.
                if (((AtomicBoolean) target).compareAndSet(false, true)) {
                    ((BroadcastReceiver.PendingResult) extra).finish();
                }
                return;
            default:
                return;
        }
    }
}

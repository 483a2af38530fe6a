package app.tasks;

import android.content.Context;

import app.download.CalendarRepository;
import app.download.CallbackRunner;
import kotlin.jvm.functions.Function0;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Kind 4 of the (target, kind, extra) tasks: downloads the calendar feed into files/calendar.ics,
 * records its URL and fetch time in the calendar_feed prefs, then runs the callback on the main
 * thread. Any other outcome leaves the cached feed as it was.
 */
public final class FeedFetchTask implements Runnable {
    public final Context target;
    public final int kind;
    public final Function0 extra;

    public FeedFetchTask(Context target, int kind, Function0 extra) {
        this.target = target;
        this.kind = kind;
        this.extra = extra;
    }

    @Override
    public void run() {
        String url = "https://feeds.example/ics/schedule";
        File file = new File(target.getFilesDir(), "calendar.ics");
        File part = new File(target.getFilesDir(), "calendar.ics.part");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            try {
                if (conn.getResponseCode() != 200) {
                    return;
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                conn.disconnect();
            }
            // The whole body replaces the cached feed in one step.
            if (!part.renameTo(file)) {
                part.delete();
                return;
            }
            target.getSharedPreferences("calendar_feed", 0).edit()
                    .putString("url", url)
                    .putLong("", System.currentTimeMillis())
                    .apply();
            CalendarRepository.MAIN_HANDLER.post(new CallbackRunner(extra, 0));
        } catch (Exception e) {
            part.delete();
        }
    }
}

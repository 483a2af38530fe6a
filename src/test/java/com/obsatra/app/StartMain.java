package com.obsatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInServer;

/**
 * The start command (README, `mvn -q test -Pstart`): launches MainActivity under Robolectric with the stand-in
 * server running, plays the page's part (the WebView loads nothing here, so its client hears the page finish),
 * saves the window as target/start.png and prints what the screen holds. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class StartMain {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        finishPages(activity.getWindow().getDecorView());
        settle();

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getName() + " (" + decor.getWidth() + "x"
                + decor.getHeight() + " px), saved as " + png.getAbsolutePath() + ":");
        print(decor, 0);
    }

    /** Runs what the main thread has queued (splash, fades, posted results) and gives background work a moment. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(300);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a real WebView does once its page has loaded: tell its client the page started and finished. */
    private static void finishPages(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            WebViewClient client = shadowOf(web).getWebViewClient();
            String url = web.getUrl();
            if (client != null && url != null) {
                client.onPageStarted(web, url, null);
                client.onPageFinished(web, url);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) finishPages(group.getChildAt(i));
        }
    }

    /** The visible views: class, id name, text or description, bounds on screen. */
    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder();
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #0x").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) line.append(" (").append(view.getContentDescription()).append(')');
        if (view instanceof WebView) line.append(" url=").append(((WebView) view).getUrl());
        if (line.length() > 0 || view instanceof ViewGroup) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            System.out.println("  ".repeat(depth) + view.getClass().getSimpleName() + line + "  [" + at[0] + ","
                    + at[1] + " " + view.getWidth() + "x" + view.getHeight() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1);
        }
    }
}

/*
 * Runnable whose kind selects one of several MainActivity UI steps, several of which chain into
 * each other. Kind 3 ends the splash once: it serves a pending calendar request, fades the splash
 * layer, then runs kind 5. Kind 5 stops the animation, hides the layer and posts kind 6 after 800
 * ms, and kind 6 loads the calendar page on a new thread. Kind 2 fades the favorites letter bar
 * unless it is being touched, then runs kind 4 to hide it; the default kind hides the letter
 * bubble once it is fully transparent. Kind 0 closes the genres page and kind 1 refreshes the
 * home-screen widgets.
 */
package app.download;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import app.downloads.ui.AppHelpers;
import com.airbnb.lottie.LottieAnimationView;
import com.obsatra.app.AlphaScrollBar;
import com.obsatra.app.CalendarWidgetProvider;
import com.obsatra.app.MainActivity;
import com.obsatra.app.MySeriesWidgetProvider;
import kotlin.jvm.internal.Intrinsics;
import app.widgets.WidgetRefresher;
import widgets.MySeriesWidgetUpdater;

public final class MainActivityTask implements Runnable {
    /**
     * Selects the step run by run; values not listed in the switch fall to the bubble-hiding
     * default.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(mainActivity, "");
                View genresView = mainActivity.genresView;
                if (genresView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("genresView");
                    throw null;
                }
                genresView.setVisibility(8);
                WebView genresWeb = mainActivity.genresWeb;
                if (genresWeb != null) {
                    // Loading about:blank drops the previous genres page from the hidden WebView.
                    genresWeb.loadUrl("about:blank");
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("genresWeb");
                    throw null;
                }
            case 1:
                Intrinsics.checkNotNullParameter(mainActivity, "");
                // An exception from any of the three widget updates skips the rest and is
                // swallowed, so it does not reach the caller.
                try {
                    Context applicationContext = mainActivity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    MySeriesWidgetUpdater.update(applicationContext);
                    AppHelpers.updateCalendarWidgets(applicationContext);
                    Context appContext = mainActivity.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
                    WidgetRefresher.refresh(appContext);
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 2:
                Intrinsics.checkNotNullParameter(mainActivity, "");
                AlphaScrollBar alphaScrollBar = mainActivity.favAlpha;
                if (alphaScrollBar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favAlpha");
                    throw null;
                }
                // Leaves the bar visible while the user is dragging on it.
                if (alphaScrollBar.getTouching()) {
                    return;
                }
                // alphaShown is cleared as soon as the fade begins, not when it ends.
                mainActivity.alphaShown = false;
                View fadingBar = mainActivity.favAlpha;
                if (fadingBar != null) {
                    fadingBar.animate().alpha(0.0f).setDuration(250L).withEndAction(new MainActivityTask(4, mainActivity)).start();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("favAlpha");
                    throw null;
                }
            case 3:
                Intrinsics.checkNotNullParameter(mainActivity, "");
                // loadFinished keeps the splash exit from running twice; later calls return at
                // once.
                if (mainActivity.loadFinished) {
                    return;
                }
                mainActivity.loadFinished = true;
                if (mainActivity.calendarPending) {
                    mainActivity.calendarPending = false;
                    // A calendar request made before loading finished is served here, before the
                    // splash fades.
                    mainActivity.openCalendar(true);
                }
                View splashLayer = mainActivity.splashLayer;
                if (splashLayer != null) {
                    splashLayer.animate().alpha(0.0f).setDuration(mainActivity.splashFadeMs).withEndAction(new MainActivityTask(5, mainActivity)).start();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("splashLayer");
                    throw null;
                }
            case 4:
                Intrinsics.checkNotNullParameter(mainActivity, "");
                View alphaBar = mainActivity.favAlpha;
                if (alphaBar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favAlpha");
                    throw null;
                }
                // Hides the bar only if it is still fully transparent, so a bar shown again during
                // the fade stays visible.
                if (alphaBar.getAlpha() == 0.0f) {
                    View hiddenBar = mainActivity.favAlpha;
                    if (hiddenBar != null) {
                        hiddenBar.setVisibility(8);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlpha");
                        throw null;
                    }
                }
                return;
            case 5:
                Intrinsics.checkNotNullParameter(mainActivity, "");
                LottieAnimationView lottieAnimationView = mainActivity.splashLottie;
                if (lottieAnimationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("splashLottie");
                    throw null;
                }
                // Stops the splash animation
                lottieAnimationView.cancelAnimation();
                View view6 = mainActivity.splashLayer;
                if (view6 != null) {
                    view6.setVisibility(8);
                    // The calendar page loads 800 ms after the splash is gone; kind 6 does nothing
                    // if calendarPage is null.
                    mainActivity.handler.postDelayed(new MainActivityTask(6, mainActivity), 800L);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("splashLayer");
                    throw null;
                }
            case 6:
                Intrinsics.checkNotNullParameter(mainActivity, "");
                CalendarPage calendarPage = mainActivity.calendarPage;
                if (calendarPage != null) {
                    new Thread(new PageLoadRunnable(0, calendarPage)).start();
                    return;
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(mainActivity, "");
                View bubble = mainActivity.favAlphaBubble;
                if (bubble == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                    throw null;
                }
                if (bubble.getAlpha() == 0.0f) {
                    View hiddenBubble = mainActivity.favAlphaBubble;
                    if (hiddenBubble != null) {
                        hiddenBubble.setVisibility(8);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("favAlphaBubble");
                        throw null;
                    }
                }
                return;
        }
    }
}

package ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.airbnb.lottie.LottieAnimationView;

import kotlin.jvm.functions.Function0;

/**
 * Screen helpers shared by the downloads and settings screens.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Keeps a header below the status bar in an edge-to-edge window: its top padding becomes the
     * system bars' top inset (plus the padding it had).
     */
    public static void applyInsets(Activity activity, View header) {
        final int top = header.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> {
            int inset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(v.getPaddingLeft(), top + inset, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
        ViewCompat.requestApplyInsets(header);
    }

    /** A tap plays the Lottie animation; when it ends, the action runs. */
    public static void bindAnimation(LottieAnimationView view, Function0<?> action) {
        view.setOnClickListener(v -> view.playAnimation());
        view.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                action.invoke();
            }
        });
    }
}

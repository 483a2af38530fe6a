/*
 * On animation end, casts the stored target to a PulseProgressBar when kind is 0, resets its
 * wavePosition to 0 and invalidates it so it redraws without the wave.
 */
package app.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.obsatra.app.PulseProgressBar;

/**
 * Adapter for a PulseProgressBar (kind 0).
 */
public final class AnimatorCallbacks extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public AnimatorCallbacks(View target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Kinds other than 0 match no case, so the end event is ignored.
        switch (kind) {
            case 0: {
                PulseProgressBar bar = (PulseProgressBar) target;
                bar.wavePosition = 0.0f;
                bar.invalidate();
                return;
            }
        }
    }
}

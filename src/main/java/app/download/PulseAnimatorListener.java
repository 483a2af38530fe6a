/*
 * Chains a bar's animations. When a run ends without being cancelled, it refreshes the bar's
 * animation state. If the bar has flagged reachedFull and displayProgress is at least 0.999, it
 * clears the flag, cancels any running wave, and starts a 950 ms linear wave. That wave's updates
 * go to AnimatorUpdateCallbacks kind 2, and its end resets the bar through AnimatorCallbacks kind
 * 0.
 */
package app.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.obsatra.app.PulseProgressBar;

public final class PulseAnimatorListener extends AnimatorListenerAdapter {

    public boolean cancelled;
    public final PulseProgressBar bar;

    public PulseAnimatorListener(PulseProgressBar bar) {
        this.bar = bar;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Android calls onAnimationEnd after onAnimationCancel, so this check stops a cancelled
        // run from starting a wave.
        if (cancelled) return;
        PulseProgressBar bar = this.bar;

        bar.updateAnimationState();
        if (bar.reachedFull && bar.displayProgress >= 0.999f) {
            bar.reachedFull = false;
            ValueAnimator waveAnimator = bar.waveAnimator;
            if (waveAnimator != null) {
                waveAnimator.cancel();
            }
            ValueAnimator wave = ValueAnimator.ofFloat(0.0001f, 1f);
            wave.setDuration(950L);
            wave.setInterpolator(new LinearInterpolator());
            wave.addUpdateListener(new AnimatorUpdateCallbacks(bar, 2));
            wave.addListener(new AnimatorCallbacks(bar, 0));
            wave.start();
            bar.waveAnimator = wave;
        }
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
    }
}

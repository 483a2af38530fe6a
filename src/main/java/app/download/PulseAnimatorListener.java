package app.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.obsatra.app.PulseProgressBar;

/**
 * Listens to a PulseProgressBar's main animation and starts a new wave each time that animation
 * ends at full progress.
 */
public final class PulseAnimatorListener extends AnimatorListenerAdapter {

    public boolean cancelled;
    public final PulseProgressBar bar;

    public PulseAnimatorListener(PulseProgressBar bar) {
        this.bar = bar;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so this flag stops a cancelled run
        // from starting a wave.
        if (cancelled) return;
        PulseProgressBar bar = this.bar;

        bar.updateAnimationState();
        if (bar.reachedFull && bar.displayProgress >= 0.999f) {
            // The flag is cleared before the wave starts, so each fill gives one wave.
            bar.reachedFull = false;
            ValueAnimator secondaryAnimator = bar.secondaryAnimator;
            if (secondaryAnimator != null) {
                // Stops any running wave so two never overlap.
                secondaryAnimator.cancel();
            }
            ValueAnimator startNewWave = ValueAnimator.ofFloat(0.0001f, 1f);
            startNewWave.setDuration(950L);
            startNewWave.setInterpolator(new LinearInterpolator());
            startNewWave.addUpdateListener(new AnimatorUpdateCallbacks(bar, 2));
            startNewWave.addListener(new AnimatorCallbacks(bar, 0));
            startNewWave.start();
            bar.secondaryAnimator = startNewWave;
        }
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
    }
}

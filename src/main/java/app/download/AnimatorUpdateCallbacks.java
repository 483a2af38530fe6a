package app.download;

import android.animation.ValueAnimator;

import com.obsatra.app.PulseProgressBar;

/**
 * Copies an animator's value into a PulseProgressBar and redraws it. Kind 0 drives the loop phase,
 * 1 the shown progress, 2 the wave position.
 */
public final class AnimatorUpdateCallbacks implements ValueAnimator.AnimatorUpdateListener {
    public final PulseProgressBar bar;
    public final int kind;

    public AnimatorUpdateCallbacks(PulseProgressBar bar, int kind) {
        this.bar = bar;
        this.kind = kind;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        switch (kind) {
            case 0:
                bar.phase = value;
                break;
            case 1:
                bar.displayProgress = value;
                break;
            default:
                bar.wavePosition = value;
                break;
        }
        bar.invalidate();
    }
}

package app.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import anim.AnimationListener;

import com.obsatra.app.PulseProgressBar;

/**
 * One adapter for three targets: kind 0 a PulseProgressBar, 1 an ActionBarOverlayLayout, any other
 * kind an AnimationListener.
 */
public final class AnimatorCallbacks extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    /**
     * The target's class must match the kind, or the cast in a callback throws ClassCastException.
     */
    public AnimatorCallbacks(View target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 0: {
                PulseProgressBar bar = (PulseProgressBar) target;
                // Puts the wave back at its start, then redraws.
                bar.wavePosition = 0.0f;
                bar.invalidate();
                return;
            }
            case 1: {
                ActionBarOverlayLayout layout = (ActionBarOverlayLayout) target;
                // End and cancel clear the same state, so the layout can start a new animation
                // either way.
                layout.mCurrentActionBarTopAnimator = null;
                layout.mAnimatingForFling = false;
                return;
            }
            default: {
                ((AnimationListener) target).onEnd();
                return;
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (kind) {
            case 2: {
                ((AnimationListener) target).onStart();
                return;
            }
            default: {
                // Only kind 2 acts on start.
                super.onAnimationStart(animation);
                return;
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        switch (kind) {
            case 1: {
                ActionBarOverlayLayout layout = (ActionBarOverlayLayout) target;
                layout.mCurrentActionBarTopAnimator = null;
                layout.mAnimatingForFling = false;
                return;
            }
            case 2: {
                ((AnimationListener) target).onCancel();
                return;
            }
            default: {
                super.onAnimationCancel(animation);
                return;
            }
        }
    }

    /**
     * Always kind 2; the view is not stored.
     */
    public AnimatorCallbacks(AnimationListener listener, View view) {
        super();
        this.kind = 2;
        this.target = listener;
    }
}

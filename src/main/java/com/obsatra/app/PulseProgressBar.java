/*
 * Draws a row of thin rounded bars as a ProgressIndicator. The row either fills left to right
 * toward a target fraction or, when indeterminate, sweeps a bright beam across the bars.
 * setProgress turns a value into a fraction, and setTarget either snaps displayProgress to it or
 * animates it there. onDraw reads displayProgress, phase and wavePosition to build each frame.
 * updateAnimationState starts or stops a repeating loop animator; attach, visibility, active,
 * indeterminate and progress changes re-run it, and detaching cancels every animator.
 */
package com.obsatra.app;

import app.download.ProgressIndicator;
import app.download.PulseAnimatorListener;
import app.download.AnimatorUpdateCallbacks;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.downloads.ui.AppHelpers;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.ColorUtils;

public final class PulseProgressBar extends View implements ProgressIndicator {
    public static final int STABILITY;
    /**
     * secondaryColor is this accent blended 40% toward -1, which as an ARGB int is opaque white;
     * onDraw shades filled bars between the two across the row.
     */
    public final int primaryColor;
    public final int secondaryColor;
    /**
     * Track color for unfilled bars, and the base that filled and beam colors blend from.
     */
    public final int highlightColor;
    /**
     * Repeating 0..1 loop of 2500 ms per cycle; it runs only while updateAnimationState finds
     * something to animate.
     */
    public final ValueAnimator loopAnimator;
    /**
     * Eases the indeterminate sweep so the beam slows near both ends of its path.
     */
    public final AccelerateDecelerateInterpolator interpolator;
    public final Paint barPaint;
    public final Paint glowPaint;
    /**
     * In dp; onDraw converts it with dpToPx each time it draws a glow.
     */
    public final float glowRadius;
    /**
     * Built once with radius 1 at the origin; onDraw scales and moves it through glowMatrix, so
     * one shader serves any glow size and position.
     */
    public final RadialGradient glowGradient;
    public final Matrix glowMatrix;
    /**
     * Reused for every bar so onDraw allocates no rectangle per bar.
     */
    public final RectF barRect;
    public final boolean animationEnabled;
    /**
     * Divisor for progress values; setMax keeps it at 1 or more, so setProgress never divides by
     * zero.
     */
    public int max;
    public boolean indeterminate;
    public boolean active;
    public boolean initialized;
    /**
     * Fraction drawn right now, 0..1; it trails target while a progress animation runs.
     */
    public float displayProgress;
    /**
     * Fraction last passed to setTarget; getProgress reports this value, not displayProgress.
     */
    public float target;
    public float phase;
    public float wavePosition;
    public boolean reachedFull;
    public ValueAnimator progressAnimator;
    public ValueAnimator waveAnimator;

    static {
        STABILITY = 0;
    }

    public PulseProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.max = 1000;
        this.active = true;
        this.primaryColor = ContextCompat.getColor(context, R.color.colorAccent);
        this.secondaryColor = ColorUtils.blendARGB(this.primaryColor, -1, 0.4f);
        this.highlightColor = ContextCompat.getColor(context, R.color.downloads_progress_track);
        ValueAnimator loop = ValueAnimator.ofFloat(0.0f, 1.0f);
        loop.setDuration(2500L);
        // -1 is ValueAnimator.INFINITE, so the loop repeats until cancelled.
        loop.setRepeatCount(-1);
        loop.setInterpolator(new LinearInterpolator());
        loop.addUpdateListener(new AnimatorUpdateCallbacks(this, 0));
        this.loopAnimator = loop;
        this.interpolator = new AccelerateDecelerateInterpolator();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which keeps the 1 dp bars and the glow edges smooth.
        this.barPaint = new Paint(1);
        this.glowPaint = new Paint(1);
        this.glowRadius = 9.0f;
        // The stops fade the accent from full alpha at the center, through alpha 100 and 34, to
        // transparent at radius 1; CLAMP keeps every pixel past radius 1 transparent.
        this.glowGradient = new RadialGradient(0.0f, 0.0f, 1.0f, new int[]{ColorUtils.setAlphaComponent(this.primaryColor, 255), ColorUtils.setAlphaComponent(this.primaryColor, 100), ColorUtils.setAlphaComponent(this.primaryColor, 34), ColorUtils.setAlphaComponent(this.primaryColor, 0)}, new float[]{0.0f, 0.35f, 0.7f, 1.0f}, Shader.TileMode.CLAMP);
        this.glowMatrix = new Matrix();
        this.barRect = new RectF();
        this.animationEnabled = true;
    }

    /**
     * Uses the display density, e.g. 8 dp at density 2.75 gives 22 px.
     */
    public final float dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * The loop runs only while the view is attached, shown and active, and there is motion to
     * show: indeterminate mode, or displayProgress or target still below 0.999, so a full bar
     * stops animating.
     */
    public final void updateAnimationState() {
        if (!this.animationEnabled) {
            return;
        }
        boolean animate = isAttachedToWindow() && isShown() && getActive() && (this.indeterminate || this.displayProgress < 0.999f || this.target < 0.999f);
        ValueAnimator loop = this.loopAnimator;
        if (animate && !loop.isRunning()) {
            loop.start();
            return;
        }
        // The redraw after cancelling makes the frame match the new state, e.g. onDraw drops the
        // glow once the bar is inactive or has reached 0.999.
        if (!animate && loop.isRunning()) {
            loop.cancel();
            invalidate();
        }
    }

    @Override // app.download.ProgressIndicator
    public int getProgress() {
        float progress = this.target * this.max;
        if (Float.isNaN(progress)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(progress);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        // Each bar is 1 dp wide with a 1 dp gap, so a new bar starts every 2 dp.
        float barWidth = dpToPx(1.0f);
        float gap = dpToPx(1.0f);
        float pitch = barWidth + gap;
        // Adding one gap allows for the last bar having no trailing gap; e.g. width 100 px at
        // density 2 gives pitch 4 and (100 + 2) / 4 = 25 bars.
        int bars = (int) ((width + gap) / pitch);
        // Under 6 bars nothing is drawn; this also keeps bars - 1 positive for the color step
        // below.
        if (bars < 6) {
            return;
        }
        float occupiedWidth = (bars * pitch) - gap;
        // Centers the row: 25 bars at pitch 4 span 25 * 4 - 2 = 98 px, which leaves 1 px on the
        // left.
        float left = (width - occupiedWidth) / 2.0f;
        float centerY = height / 2.0f;
        float minHeight = dpToPx(8.0f);
        float smallHeight = dpToPx(5.0f);
        // Tallest bar, capped at 15 dp and at 1 dp less than the view height.
        float largeHeight = Math.min(height - dpToPx(1.0f), dpToPx(15.0f));
        boolean showActivity = this.indeterminate;
        RectF barRect = this.barRect;
        Paint barPaint = this.barPaint;
        Paint glowPaint = this.glowPaint;
        RadialGradient glowGradient = this.glowGradient;
        Matrix glowMatrix = this.glowMatrix;
        int primaryColor = this.primaryColor;
        float glowRadius = this.glowRadius;
        int highlightColor = this.highlightColor;
        if (showActivity) {
            float travel = this.interpolator.getInterpolation(this.phase);
            // start is the beam center in bar units: travel 0 puts it at -6 and travel 1 at bars +
            // 6, so the beam enters and leaves from fully off the row.
            float start = (-6.0f) + ((bars + 12) * travel);
            float startCenterX = left + (start * pitch) + (barWidth / 2.0f);
            float startGlowRadius = dpToPx(glowRadius);
            // Scales the unit gradient to the glow radius, then moves it to the beam center.
            glowMatrix.setScale(startGlowRadius, startGlowRadius);
            glowMatrix.postTranslate(startCenterX, centerY);
            glowGradient.setLocalMatrix(glowMatrix);
            glowPaint.setShader(glowGradient);
            glowPaint.setAlpha(255);
            canvas.drawCircle(startCenterX, centerY, startGlowRadius, glowPaint);
            for (int index = 0; index < bars; index++) {
                float distance = index - start;
                // Gaussian falloff: beam is 1 at the center and about 0.37 at 4.5 bars away, and
                // it drives both bar height and color.
                float beam = (float) Math.exp(-((distance / 4.5f) * (distance / 4.5f)));
                // Bars near the beam center are pushed up to 40% toward white.
                float neonMix = 0.4f * beam * beam;
                int activityColor = ColorUtils.blendARGB(primaryColor, -1, neonMix);
                int activityBarColor = ColorUtils.blendARGB(highlightColor, activityColor, AppHelpers.coerceIn01(beam));
                float barLeft = left + (index * pitch);
                // Height runs from minHeight at beam 0 up to largeHeight at beam 1.
                float activityHeight = (largeHeight - minHeight) * beam + minHeight;
                barPaint.setColor(activityBarColor);
                float activityTop = centerY - (activityHeight / 2.0f);
                float activityBottom = (activityHeight / 2.0f) + centerY;
                barRect.set(barLeft, activityTop, barLeft + barWidth, activityBottom);
                canvas.drawRoundRect(barRect, barWidth / 2.0f, barWidth / 2.0f, barPaint);
            }
            return;
        }
        // Fill edge in bar units, e.g. 25 bars at 0.5 gives 12.5.
        float filledBars = bars * this.displayProgress;
        // The pulse glow and the sheen appear only while active and not yet full; otherwise filled
        // bars are drawn flat.
        boolean glowVisible = getActive() && this.displayProgress < 0.999f;
        float fillSpan = largeHeight - smallHeight;
        // Below 2% the glow is skipped so it does not sit on the row's very first bar.
        if (glowVisible && this.displayProgress > 0.02f) {
            // pulse swings between 0 and 1 once per phase cycle.
            float pulse = 0.5f + 0.5f * ((float) Math.sin(this.phase * 6.283185307179586d));
            // The glow centers on the gap just past the fill edge.
            float glowCenterX = (left + (filledBars * pitch)) - (gap / 2.0f);
            // The radius pulses between 8 and 9.5 dp.
            float pulsedRadius = (glowRadius - 1.0f) + (1.5f * pulse);
            float currentGlowRadius = dpToPx(pulsedRadius);
            glowMatrix.setScale(currentGlowRadius, currentGlowRadius);
            glowMatrix.postTranslate(glowCenterX, centerY);
            glowGradient.setLocalMatrix(glowMatrix);
            glowPaint.setShader(glowGradient);
            glowPaint.setAlpha(255);
            canvas.drawCircle(glowCenterX, centerY, currentGlowRadius, glowPaint);
        }
        // A wavePosition of 0 gives -100, which the check against -50 below treats as no wave;
        // otherwise the wave center runs from bar -5 to bars + 5 as wavePosition goes to 1.
        float waveCenter = this.wavePosition > 0.0f ? ((bars + 10) * this.wavePosition) - 5.0f : -100.0f;
        for (int index = 0; index < bars; index++) {
            // At filledBars 12.5, bar 11 gets offset 1.5 (glow clamps to 1), bar 12 gets 0.5 (half
            // filled) and bar 13 gets -0.5 (glow 0, track color).
            float offset = filledBars - index;
            float glow = AppHelpers.coerceIn01(offset);
            int barColor;
            float barHeight;
            if (glow > 0.0f) {
                float leading;
                float waveStrength;
                if (glowVisible) {
                    // leading falls from 1 at the fill edge to 0 at 16 bars behind it, so bars
                    // near the edge get the strongest sheen and whitening.
                    leading = AppHelpers.coerceIn01(1.0f - offset / 16.0f);
                    // sheen is a sine wave 17 bars long that slides along the row as phase
                    // advances; bars far behind the edge keep 28% of it.
                    float sheen = 0.5f + (0.5f * ((float) Math.sin(((index / 17.0f) - this.phase) * 6.283185307179586d)));
                    waveStrength = sheen * (0.28f + (0.72f * leading * leading));
                } else {
                    leading = 0.0f;
                    waveStrength = 0.0f;
                }
                // Filled bars shift from primaryColor at the left end to 40% toward secondaryColor
                // at the last bar.
                int fillGradientColor = ColorUtils.blendARGB(primaryColor, this.secondaryColor, index / (bars - 1.0f) * 0.4f);
                // Whitens by up to 45% scaled by leading to the fourth power, then blends in from
                // the track color by glow, so a partly filled bar is only partly colored.
                barColor = ColorUtils.blendARGB(highlightColor, ColorUtils.blendARGB(fillGradientColor, -1, 0.45f * leading * leading * leading * leading), glow);
                // glow 0 gives minHeight and glow 1 gives smallHeight plus the sheen share of
                // fillSpan; smallHeight is 5 dp against minHeight's 8 dp, so a full bar with no
                // sheen is shorter than an empty one.
                barHeight = (waveStrength * fillSpan + smallHeight - minHeight) * glow + minHeight;
            } else {
                barColor = highlightColor;
                barHeight = minHeight;
            }
            if (waveCenter > -50.0f) {
                // A Gaussian 3.2 bars wide that only raises bar heights, through max, and whitens
                // bars by up to 85% at its center.
                float distance = (index - waveCenter) / 3.2f;
                float waveBurst = (float) Math.exp(-(distance * distance));
                barHeight = Math.max(barHeight, smallHeight + (fillSpan * waveBurst));
                barColor = ColorUtils.blendARGB(barColor, -1, 0.85f * waveBurst);
            }
            float barLeft = left + (index * pitch);
            barPaint.setColor(barColor);
            float top = centerY - (barHeight / 2.0f);
            float bottom = (barHeight / 2.0f) + centerY;
            barRect.set(barLeft, top, barLeft + barWidth, bottom);
            canvas.drawRoundRect(barRect, barWidth / 2.0f, barWidth / 2.0f, barPaint);
        }
    }

    public final int getMax() {
        return this.max;
    }

    public final void setMax(int max) {
        // Values below 1 become 1; target is not rescaled, so getProgress scales with the new max.
        this.max = max < 1 ? 1 : max;
    }

    /**
     * Before the first value, or while detached or zero width, the value is applied at once; later
     * values animate displayProgress from wherever it currently is.
     */
    private final void setTarget(float value) {
        int crossedFull;
        float previous = this.target;
        this.target = value;
        if (this.initialized && isAttachedToWindow() && getWidth() != 0) {
            // Repeating the current target returns before updateAnimationState runs.
            if (value == previous) {
                return;
            }
            // Only the step from below 1 to 1 or more sets reachedFull.
            int reachesFull = value >= 1.0f ? 1 : 0;
            if (!(reachesFull != 0 && previous < 1.0f)) {
                crossedFull = 0;
            } else {
                crossedFull = 1;
            }
            if (crossedFull != 0) {
                this.reachedFull = true;
            }
            ValueAnimator valueAnimator = this.progressAnimator;
            // Cancelling first lets the new animation start from the current displayProgress
            // instead of racing the old one.
            if (valueAnimator != null) {
                valueAnimator.cancel();
            }
            ValueAnimator animator = ValueAnimator.ofFloat(this.displayProgress, value);
            // Moving backward takes 200 ms and moving forward 650 ms.
            animator.setDuration(value < this.displayProgress ? 200L : 650L);
            animator.setInterpolator(new DecelerateInterpolator(1.4f));
            animator.addUpdateListener(new AnimatorUpdateCallbacks(this, 1));
            animator.addListener(new PulseAnimatorListener(this));
            animator.start();
            this.progressAnimator = animator;
        } else {
            // The snap path also cancels any running animation so it cannot overwrite the snapped
            // value.
            this.initialized = true;
            ValueAnimator valueAnimator = this.progressAnimator;
            if (valueAnimator != null) {
                valueAnimator.cancel();
            }
            this.displayProgress = value;
            invalidate();
        }
        // Reaching or leaving 0.999 can start or stop the loop.
        updateAnimationState();
    }

    @Override // app.download.ProgressIndicator
    public boolean isIndeterminate() {
        return this.indeterminate;
    }

    public boolean getActive() {
        return this.active;
    }

    @Override // app.download.ProgressIndicator
    public void setActive(boolean active) {
        // An unchanged value returns without a redraw.
        if (this.active == active) {
            return;
        }
        this.active = active;
        updateAnimationState();
        invalidate();
    }

    @Override // app.download.ProgressIndicator
    public void setIndeterminate(boolean indeterminate) {
        if (this.indeterminate == indeterminate) {
            return;
        }
        this.indeterminate = indeterminate;
        updateAnimationState();
        invalidate();
    }

    /**
     * The value is divided by max and clamped to 0..1, so 1200 of 1000 becomes 1.0 and negative
     * values become 0.
     */
    @Override // app.download.ProgressIndicator
    public void setProgress(int progress) {
        // Example: progress 250 with max 1000 gives 0.25 before AppHelpers.coerceIn01 is applied.
        setTarget(AppHelpers.coerceIn01((float) progress / this.max));
    }

    @Override // android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimationState();
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        // All three animators stop on detach; onAttachedToWindow restarts the loop through
        // updateAnimationState.
        this.loopAnimator.cancel();
        ValueAnimator progressAnimator = this.progressAnimator;
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        ValueAnimator waveAnimator = this.waveAnimator;
        if (waveAnimator != null) {
            waveAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Visibility of this view or an ancestor affects isShown, so the loop is checked again.
     */
    @Override // android.view.View
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimationState();
    }

    @Override // android.view.View
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimationState();
    }
}

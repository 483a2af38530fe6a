package com.obsatra.app;

import app.tasks.ScrollTask;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;

import app.downloads.ui.AppHelpers;

/**
 * LinearLayout that adds a horizontal swipe-to-dismiss gesture. When the user
 * drags the row horizontally past 35% of its width and lifts off, the layout
 * slides off-screen in the swipe direction and fades out. Otherwise it springs
 * back to the resting position.
 *
 * Once a horizontal swipe starts, the parent is asked not to intercept touches.
 * Disabled rows pass all events through unchanged.
 */
public final class SwipeRowLayout extends LinearLayout {
    public static final int IDLE;

    public boolean swipeEnabled;

    public Function0 onSwiped;

    public final boolean getSwipeEnabled() {
        return this.swipeEnabled;
    }

    public final void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    public final Function0 getOnSwiped() {
        return this.onSwiped;
    }

    public final void setOnSwiped(Function0 callback) {
        this.onSwiped = callback;
    }

    public final int touchSlop;
    public float downX;
    public float downY;
    public boolean swiping;

    public SwipeRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "ev");
        if (!this.swipeEnabled) {
            return false;
        }
        switch (motionEvent.getActionMasked()) {
            case 0:
                // Raw screen coordinates are used so the deltas stay correct while this view's own
                // translationX changes.
                this.downX = motionEvent.getRawX();
                this.downY = motionEvent.getRawY();
                this.swiping = false;
                break;
            case 2:
                float dx = motionEvent.getRawX() - this.downX;
                float dy = motionEvent.getRawY() - this.downY;
                // A swipe starts only when horizontal travel passes the touch slop and is more
                // than 1.5 times the vertical travel. For example, dx 30 and dy 18 qualifies
                // because 30 > 27, but dy 21 does not because 31.5 > 30.
                if (!this.swiping && Math.abs(dx) > this.touchSlop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    this.swiping = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Once swiping, the parent is told not to intercept, so a scrolling
                        // container cannot take over the rest of the gesture.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                }
                break;
        }
        // Returning true steals the remaining events from child views, so onTouchEvent receives
        // the MOVE and UP events.
        return this.swiping;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "ev");
        if (!this.swipeEnabled) {
            return super.onTouchEvent(motionEvent);
        }
        switch (motionEvent.getActionMasked()) {
            case 0:
                // DOWN is recorded here too, for the case where it reaches this view directly
                // instead of through interception.
                // It is taken even when the row has no click handler, so the MOVE and UP events
                // that follow come here.
                this.downX = motionEvent.getRawX();
                this.downY = motionEvent.getRawY();
                this.swiping = false;
                super.onTouchEvent(motionEvent);
                return true;
            case 2:
                // A gesture that started on a child which takes no touches (e.g. the title) does
                // not pass through onInterceptTouchEvent, so the swipe test is made here too.
                if (!this.swiping) {
                    onInterceptTouchEvent(motionEvent);
                }
                if (this.swiping) {
                    float dx = motionEvent.getRawX() - this.downX;
                    setTranslationX(dx);
                    // Alpha falls as the drag grows, and the width floor of 1 avoids dividing by
                    // zero before layout. For example, dragging 150 on a width of 300 gives a
                    // ratio of 0.5 and an alpha of 1 - 0.35 = 0.65.
                    setAlpha(1.0f - (AppHelpers.coerceIn01(Math.abs(dx) / ((float) (getWidth() < 1 ? 1 : getWidth()))) * 0.7f));
                    return true;
                }
                // not swiping: falls through, which leaves the switch and uses the default handling
            case 1:
            case 3:
                // UP and CANCEL are treated alike, so a cancelled gesture past the threshold still
                // dismisses the row. A MOVE that was not swiping also lands here and goes to the
                // default handling.
                if (this.swiping) {
                    this.swiping = false;
                    float dx = motionEvent.getRawX() - this.downX;
                    // The dismiss threshold is 35% of the width. For example, a 400 px row needs
                    // more than 140 px of travel.
                    if (Math.abs(dx) > ((float) getWidth()) * 0.35f) {
                        float width = (float) (dx > 0.0f ? getWidth() : -getWidth());
                        // The row slides 110% of its width so it ends fully off-screen. The end
                        // action runs only after the 160 ms animation.
                        animate().translationX(width * 1.1f).alpha(0.0f).setDuration(160L).withEndAction(new ScrollTask(4, this)).start();
                    } else {
                        animate().translationX(0.0f).alpha(1.0f).setDuration(160L).start();
                    }
                    return true;
                }
        }
        return super.onTouchEvent(motionEvent);
    }

    static {
        IDLE = 0;
    }

}

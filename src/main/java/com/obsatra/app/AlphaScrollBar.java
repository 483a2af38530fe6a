/*
 * Draws a vertical rounded track of 27 labels, A to Z followed by "#", and turns a finger's
 * vertical position into one of those labels. A touch-down sets touching, stops the parent from
 * intercepting the gesture and reports true to onTouching. Each later move goes through selectByY,
 * which maps y to a slot, redraws and notifies onLetter only when the slot changes. Lift or cancel
 * clears the selection and reports false. onDraw and selectByY share the same padding and slot
 * arithmetic, so the highlight lands on the slot under the finger, and labels found in the present
 * set are drawn brighter.
 */
package com.obsatra.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import app.downloads.ui.AppHelpers;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.CharRange;

public final class AlphaScrollBar extends View {
  /**
   * Shared slot list built once in the static block; its order defines the slot indices used by
   * both drawing and hit testing.
   */
  public static final ArrayList letters;
  public boolean available;
  /**
   * Labels in this set are drawn in full white; it starts empty, so every label is dimmed until
   * setPresent supplies a set.
   */
  public Set present = SetsKt.emptySet();
  public Function1 onLetter;
  public Function1 onTouching;
  public final Paint trackPaint;
  public final Paint highlightPaint;
  public final Paint accentPaint;
  public final Paint textPaint;
  public final RectF bounds;
  public boolean touching;
  /**
   * Slot under the finger, or -1 when nothing is selected; -1 never equals a loop index in onDraw,
   * so no highlight is drawn then.
   */
  public int selectedIndex = -1;
  public final int selectedColor;
  public final float density = getResources().getDisplayMetrics().density;
  /**
   * Sizes are given in dp and scaled by density: padding insets the label column top and bottom,
   * barWidth is the track width, inset keeps the track off the right edge.
   */
  public final float padding = 10 * density;
  public final float barWidth = 26 * density;
  public final float inset = 4 * density;

  static {
    // Letters A..Z followed by "#"
    CharRange charRange = new CharRange('A', 'Z');
    ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(charRange, 10));
    Iterator it = charRange.iterator();
    while (it.hasNext()) {
      char letter = (Character) it.next();
      list.add(String.valueOf(letter));
    }
    // Capacity is one larger for "#", so A..Z take indices 0..25 and "#" takes 26.
    ArrayList slots = new ArrayList(list.size() + 1);
    slots.addAll(list);
    slots.add("#");
    letters = slots;
  }

  public AlphaScrollBar(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    Intrinsics.checkNotNullParameter(context, "context");
    int accentColor = ContextCompat.getColor(context, R.color.colorAccent);
    this.selectedColor = ContextCompat.getColor(context, R.color.main_alpha_selected);
    Paint trackPaint = new Paint(1);
    this.trackPaint = trackPaint;
    Paint highlightPaint = new Paint(1);
    // Keeps the accent's low 24 color bits and takes the top byte from the constant, so the halo
    // is drawn in the accent color with a fixed alpha.
    highlightPaint.setColor((accentColor & 16777215) | 1493172224);
    this.highlightPaint = highlightPaint;
    Paint accentPaint = new Paint(1);
    accentPaint.setColor(accentColor);
    this.accentPaint = accentPaint;
    Paint textPaint = new Paint(1);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTypeface(Typeface.create("sans-serif-condensed", 1));
    this.textPaint = textPaint;
    this.bounds = new RectF();
  }

  /**
   * Slot height is (height − 2·padding) / 27, and (y − padding) divided by it gives the slot,
   * which is clamped by AppHelpers.coerceInRange to 0..26. For example, height 1000 px and padding
   * 30 px give slots of about 34.8 px, so y = 100 gives 70 / 34.8 ≈ 2.01, truncated to 2, which is
   * "C". Haptic feedback and onLetter fire only when the index changes, so moves inside one slot
   * are silent.
   */
  public final void selectByY(float y) {
    ArrayList list = letters;
    int size = list.size();
    float padding = this.padding;
    int index = AppHelpers.coerceInRange((int) ((y - padding) / (((getHeight() - (2 * padding)) / size))), 0, size - 1);
    if (index != this.selectedIndex) {
      this.selectedIndex = index;
      invalidate();
      performHapticFeedback(3);
      Function1 listener = this.onLetter;
      if (listener != null) {
        listener.invoke(list.get(index));
      }
    }
  }

  public final Function1 getOnLetter() {
    return this.onLetter;
  }

  public final Function1 getOnTouching() {
    return this.onTouching;
  }

  public final void setOnLetter(Function1 listener) {
    this.onLetter = listener;
  }

  public final void setOnTouching(Function1 listener) {
    this.onTouching = listener;
  }

  public final boolean getAvailable() {
    return this.available;
  }

  public final Set<String> getPresent() {
    return this.present;
  }

  public final boolean getTouching() {
    return this.touching;
  }

  @Override
  public final void onDraw(Canvas canvas) {
    Intrinsics.checkNotNullParameter(canvas, "canvas");
    ArrayList list = letters;
    int size = list.size();
    // Here width is the track's right edge after the inset, not the full view width.
    float width = getWidth() - this.inset;
    this.bounds.set(width - this.barWidth, 2 * this.density, width, getHeight() - (2 * this.density));
    Paint paint = this.trackPaint;
    // The track color switches between two fixed ARGB values depending on whether a touch is in
    // progress.
    paint.setColor(this.touching ? -433705932 : -1725551564);
    canvas.drawRoundRect(this.bounds, this.barWidth / 2.0f, this.barWidth / 2.0f, paint);
    float height = getHeight() - (2 * this.padding);
    int count = size;
    float slotHeight = height / count;
    Paint textPaint = this.textPaint;
    // Text is 78% of a slot's height but capped at 11 dp, so labels shrink on short views and stop
    // growing on tall ones.
    textPaint.setTextSize(Math.min(0.78f * slotHeight, 11 * this.density));
    float centerX = width - (this.barWidth / 2.0f);
    for (int index = 0; index < count; index++) {
      // Uses the same padding and slotHeight as selectByY; slot i is centered at padding + (i +
      // 0.5) · slotHeight.
      float centerY = this.padding + ((index + 0.5f) * slotHeight);
      String letter = (String) list.get(index);
      // Color priority is selected color first, then white (-1) for letters in present, then a
      // fixed dim value.
      int color = index == this.selectedIndex ? this.selectedColor : this.present.contains(letter) ? -1 : 1728053247;
      if (index == this.selectedIndex) {
        canvas.drawCircle(centerX, centerY, Math.min(1.15f * slotHeight, 17 * this.density), this.highlightPaint);
        canvas.drawCircle(centerX, centerY, Math.min(0.64f * slotHeight, 11 * this.density), this.accentPaint);
      }
      textPaint.setColor(color);
      Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
      // drawText takes a baseline, so subtracting half of ascent plus descent centers the glyph
      // vertically on centerY.
      canvas.drawText(letter, centerX, centerY - ((fontMetrics.ascent + fontMetrics.descent) / 2.0f), textPaint);
    }
  }

  @Override
  public final boolean onTouchEvent(MotionEvent motionEvent) {
    Intrinsics.checkNotNullParameter(motionEvent, "e");
    int actionMasked = motionEvent.getActionMasked();
    // MotionEvent action codes are 0 down, 1 up, 2 move and 3 cancel. Up and cancel reset the
    // state, move reselects, and any other action is consumed unchanged.
    if (actionMasked != 0) {
      if (actionMasked == 1 || actionMasked == 3) {
        this.touching = false;
        this.selectedIndex = -1;
        invalidate();
        Function1 listener = this.onTouching;
        if (listener != null) {
          listener.invoke(Boolean.FALSE);
        }
        return true;
      }
      if (actionMasked != 2) {
        return true;
      }
      selectByY(motionEvent.getY());
      return true;
    }
    // On touch-down, the parent is told not to intercept, so a scrolling container cannot take
    // over the drag.
    ViewParent parent = getParent();
    if (parent != null) {
      parent.requestDisallowInterceptTouchEvent(true);
    }
    this.touching = true;
    Function1 listener = this.onTouching;
    if (listener != null) {
      listener.invoke(Boolean.TRUE);
    }
    // Selecting on down as well means a plain tap picks a letter without any move.
    selectByY(motionEvent.getY());
    return true;
  }

  public final void setAvailable(boolean available) {
    this.available = available;
  }

  /**
   * Invalidates so the brighter and dimmed labels are redrawn from the new set.
   */
  public final void setPresent(Set<String> value) {
    Intrinsics.checkNotNullParameter(value, "value");
    this.present = value;
    invalidate();
  }
}

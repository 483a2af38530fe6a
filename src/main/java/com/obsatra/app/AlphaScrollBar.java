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

/**
 * Vertical letter index bar with 27 slots, A to Z followed by "#". A touch or drag picks the slot
 * under the finger. Letters in present are drawn brighter.
 */
public final class AlphaScrollBar extends View {
  public static final ArrayList letters;
  public boolean available;
  public Set present = SetsKt.emptySet();
  public Function1 onLetter;
  public Function1 onTouching;
  public final Paint trackPaint;
  public final Paint highlightPaint;
  public final Paint accentPaint;
  public final Paint textPaint;
  public final RectF bounds;
  public boolean touching;
  public int selectedIndex = -1;
  public final int selectedColor;
  public final float density = getResources().getDisplayMetrics().density;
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
    // One extra slot for the trailing "#", so the list always holds 27 entries.
    ArrayList arrayList = new ArrayList(list.size() + 1);
    arrayList.addAll(list);
    arrayList.add("#");
    letters = arrayList;
  }

  public AlphaScrollBar(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    Intrinsics.checkNotNullParameter(context, "context");
    int resolveColor = ContextCompat.getColor(context, 2131034137);
    this.selectedColor = ContextCompat.getColor(context, 2131034195);
    Paint paint = new Paint(1);
    this.trackPaint = paint;
    Paint paint2 = new Paint(1);
    // Keeps the RGB of the accent colour and swaps in a fixed alpha, giving a translucent halo in
    // the same hue.
    paint2.setColor((resolveColor & 16777215) | 1493172224);
    this.highlightPaint = paint2;
    Paint paint3 = new Paint(1);
    paint3.setColor(resolveColor);
    this.accentPaint = paint3;
    Paint paint4 = new Paint(1);
    paint4.setTextAlign(Paint.Align.CENTER);
    paint4.setTypeface(Typeface.create("sans-serif-condensed", 1));
    this.textPaint = paint4;
    this.bounds = new RectF();
  }

  public final void selectByY(float f) {
    ArrayList list = letters;
    int size = list.size();
    float f2 = this.padding;
    // Slot height is (height - 2 * padding) / 27. With density 1 and height 290, a slot is 10px,
    // and y = 55 gives (55 - 10) / 10 = 4, which is "E". Touches above or below the bar are
    // clamped to "A" or "#".
    int coerceInRange = AppHelpers.coerceInRange((int) ((f - f2) / (((getHeight() - (2 * f2)) / size))), 0, size - 1);
    // The haptic tick and callback fire only when the slot changes, so dragging inside one letter
    // does not repeat them.
    if (coerceInRange != this.selectedIndex) {
      this.selectedIndex = coerceInRange;
      invalidate();
      performHapticFeedback(3);
      Function1 function1 = this.onLetter;
      if (function1 != null) {
        function1.invoke(list.get(coerceInRange));
      }
    }
  }

  public final Function1 getOnLetter() {
    return this.onLetter;
  }

  public final Function1 getOnTouching() {
    return this.onTouching;
  }

  public final void setOnLetter(Function1 function1) {
    this.onLetter = function1;
  }

  public final void setOnTouching(Function1 function1) {
    this.onTouching = function1;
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
    float width = getWidth() - this.inset;
    this.bounds.set(width - this.barWidth, 2 * this.density, width, getHeight() - (2 * this.density));
    Paint paint = this.trackPaint;
    paint.setColor(this.touching ? -433705932 : -1725551564);
    canvas.drawRoundRect(this.bounds, this.barWidth / 2.0f, this.barWidth / 2.0f, paint);
    // Must use the same padding and slot height as selectByY, or touched and drawn letters drift
    // apart.
    float height = getHeight() - (2 * this.padding);
    int i = size;
    float f = height / i;
    Paint paint2 = this.textPaint;
    // Text fills at most 78% of a slot and is capped at 11dp on tall bars.
    paint2.setTextSize(Math.min(0.78f * f, 11 * this.density));
    float f2 = width - (this.barWidth / 2.0f);
    for (int i2 = 0; i2 < i; i2++) {
      float f3 = this.padding + ((i2 + 0.5f) * f);
      String str = (String) list.get(i2);
      // Selected colour wins, then white for letters in present, otherwise a dimmer colour.
      int resolveColor = i2 == this.selectedIndex ? this.selectedColor : this.present.contains(str) ? -1 : 1728053247;
      if (i2 == this.selectedIndex) {
        canvas.drawCircle(f2, f3, Math.min(1.15f * f, 17 * this.density), this.highlightPaint);
        canvas.drawCircle(f2, f3, Math.min(0.64f * f, 11 * this.density), this.accentPaint);
      }
      paint2.setColor(resolveColor);
      Paint.FontMetrics fontMetrics = paint2.getFontMetrics();
      // Moves the baseline by half of (ascent + descent) so each glyph is centred on its slot's
      // midpoint.
      canvas.drawText(str, f2, f3 - ((fontMetrics.ascent + fontMetrics.descent) / 2.0f), paint2);
    }
  }

  @Override
  public final boolean onTouchEvent(MotionEvent motionEvent) {
    Intrinsics.checkNotNullParameter(motionEvent, "e");
    int actionMasked = motionEvent.getActionMasked();
    // Masked actions are 0 down, 1 up, 2 move and 3 cancel. Every event returns true so the view
    // keeps the whole gesture.
    if (actionMasked != 0) {
      if (actionMasked == 1 || actionMasked == 3) {
        this.touching = false;
        this.selectedIndex = -1;
        invalidate();
        Function1 function1 = this.onTouching;
        if (function1 != null) {
          function1.invoke(Boolean.FALSE);
        }
        return true;
      }
      if (actionMasked != 2) {
        return true;
      }
      selectByY(motionEvent.getY());
      return true;
    }
    // Stops a scrolling parent from taking over the drag once it starts on the bar.
    ViewParent parent = getParent();
    if (parent != null) {
      parent.requestDisallowInterceptTouchEvent(true);
    }
    this.touching = true;
    Function1 function12 = this.onTouching;
    if (function12 != null) {
      function12.invoke(Boolean.TRUE);
    }
    selectByY(motionEvent.getY());
    return true;
  }

  public final void setAvailable(boolean available) {
    this.available = available;
  }

  /**
   * Redraws at once because present changes letter colours.
   */
  public final void setPresent(Set<String> value) {
    Intrinsics.checkNotNullParameter(value, "value");
    this.present = value;
    invalidate();
  }
}

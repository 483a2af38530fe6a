/*
 * Draws text into ALPHA_8 bitmaps, either as one ellipsized line or as a centred multi-line
 * layout. Each result is cached in one shared BitmapCache under a key built from every input.
 * Callers get a copy of the cached bitmap whenever Bitmap.copy succeeds.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;
import kotlin.jvm.internal.Intrinsics;

public final class TextBitmapRenderer {

    /**
     * Mode 1 counts allocated bytes, so 3145728 is 3 x 1024 x 1024 bytes.
     */
    public static final BitmapCache CACHE = new BitmapCache(3145728, 1);

    public static Bitmap renderEllipsized(Context context, String text, int fontRes, float textSizeSp, int maxWidth, float letterSpacing) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(text, "text");
        LruCache lruCache = CACHE;
        // The "L|" prefix keeps these keys apart from the "B|" keys of renderLayout in the same
        // cache.
        StringBuilder sb = new StringBuilder("L|");
        sb.append(text);
        sb.append("|");
        sb.append(fontRes);
        sb.append("|");
        sb.append(textSizeSp);
        sb.append("|");
        sb.append(maxWidth);
        sb.append("|");
        sb.append(letterSpacing);
        Bitmap bitmap = (Bitmap) lruCache.get(sb.toString());
        if (bitmap != null) {
            return copyOf(bitmap);
        }
        TextPaint textPaint = createPaint(context, fontRes, textSizeSp, letterSpacing);
        String ellipsized = TextUtils.ellipsize(text, textPaint, maxWidth, TextUtils.TruncateAt.END).toString();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textWidth = textPaint.measureText(ellipsized);
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        // The width adds two pixels to the rounded-up text width, one on each side, because the
        // text is drawn at x = 1. A width of 57.3 gives 58 + 2 = 60 px. Both sides are at least 1.
        Bitmap created = Bitmap.createBitmap(Math.max(1, ((int) ((float) Math.ceil(textWidth))) + 2), Math.max(1, (int) ((float) Math.ceil(textHeight))), Bitmap.Config.ALPHA_8);
        Intrinsics.checkNotNullExpressionValue(created, "createBitmap(...)");
        // FontMetrics.top is negative, so a baseline at -top puts the font's highest extent on row
        // 0.
        new Canvas(created).drawText(ellipsized, 1.0f, -fontMetrics.top, textPaint);
        CACHE.put(sb.toString(), created);
        return copyOf(created);
    }

    public static Bitmap copyOf(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ALPHA_8;
        }
        Bitmap copy = bitmap.copy(config, false);
        return copy == null ? bitmap : copy;
    }

    public static Bitmap renderLayout(Context context, String text, int fontRes, int width, float lineHeightDp) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        LruCache lruCache = CACHE;
        StringBuilder sb = new StringBuilder("B|");
        sb.append(text);
        sb.append("|");
        sb.append(fontRes);
        // The size is fixed at 15 sp here and must match the 15.0f passed to createPaint, or
        // cached keys would describe the wrong size.
        sb.append("|15.0|");
        sb.append(width);
        sb.append("|");
        sb.append(lineHeightDp);
        Bitmap bitmap = (Bitmap) lruCache.get(sb.toString());
        if (bitmap != null) {
            return copyOf(bitmap);
        }
        TextPaint textPaint = createPaint(context, fontRes, 15.0f, 0.0f);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Unit 1 is COMPLEX_UNIT_DIP, so lineHeightDp is turned into pixels for the current
        // display density.
        float lineHeight = TypedValue.applyDimension(1, lineHeightDp, context.getResources().getDisplayMetrics());
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        // Adds lineHeight minus the font's top-to-bottom height as extra spacing. A 24 px line
        // height with a 20 px font gives 4 px.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width).setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(lineHeight - fontHeight, 1.0f).setIncludePad(false).build();
        Intrinsics.checkNotNullExpressionValue(layout, "build(...)");
        // Keeping the height at least 1 avoids a zero-height bitmap, which createBitmap rejects,
        // when the layout is empty.
        Bitmap created = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()), Bitmap.Config.ALPHA_8);
        Intrinsics.checkNotNullExpressionValue(created, "createBitmap(...)");
        Canvas canvas = new Canvas(created);
        layout.draw(canvas);
        CACHE.put(sb.toString(), created);
        return copyOf(created);
    }

    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, and unit 2 is COMPLEX_UNIT_SP. The colour -16777216 is
     * opaque black, and only its alpha survives in an ALPHA_8 bitmap.
     */
    public static TextPaint createPaint(Context context, int fontRes, float textSizeSp, float letterSpacing) {
        TextPaint textPaint = new TextPaint(1);
        textPaint.setLetterSpacing(letterSpacing);
        Typeface typeface = null;
        try {
            // A restricted context skips font loading, and the null typeface then falls through to
            // Typeface.DEFAULT.
            if (!context.isRestricted()) {
                typeface = ResourcesCompat.getFont(context, fontRes);
            }
        } catch (Exception unused) {
            // font could not be loaded; the default face is used
        }
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(TypedValue.applyDimension(2, textSizeSp, context.getResources().getDisplayMetrics()));
        textPaint.setColor(-16777216);
        return textPaint;
    }
}

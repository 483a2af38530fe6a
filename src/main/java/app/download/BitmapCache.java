/*
 * An LruCache of Bitmaps keyed by String, where the mode given at construction chooses the unit
 * that sizeOf reports, and so the unit that maxSize is measured in.
 */
package app.download;

import android.graphics.Bitmap;
import android.util.LruCache;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapCache extends LruCache {
    public final int mode;

    public BitmapCache(int maxSize, int mode) {
        super(maxSize);
        this.mode = mode;
    }

    @Override
    public final int sizeOf(Object keyObject, Object valueObject) {
        int mode = this.mode;
        String key = (String) keyObject;
        Bitmap value = (Bitmap) valueObject;
        // Mode 0 counts kilobytes, so a 100x100 ARGB_8888 bitmap of 40000 bytes counts as 39. Any
        // other mode counts allocated bytes.
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(key, "key");
                Intrinsics.checkNotNullParameter(value, "value");
                // size in kilobytes
                return value.getByteCount() / 1024;
            default:
                Intrinsics.checkNotNullParameter(key, "key");
                Intrinsics.checkNotNullParameter(value, "value");
                // size in bytes
                return value.getAllocationByteCount();
        }
    }
}

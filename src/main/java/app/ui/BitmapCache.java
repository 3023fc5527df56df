/*
 * Bounds cached bitmaps by memory: each entry weighs its byte count, so the constructor size is a
 * byte budget, not an entry count.
 */
package app.ui;

public final class BitmapCache extends android.util.LruCache {
    @Override
    public final int sizeOf(Object p0, Object p1) {
        android.graphics.Bitmap value = (android.graphics.Bitmap)p1;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
        return value.getByteCount();
    }

    public BitmapCache(int size) {
        super(size);
    }
}

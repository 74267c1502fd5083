/*
 * An LruCache of bitmaps that counts each entry by its allocated bytes, so the max size is a byte
 * budget.
 */
package app.image;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class ImageLruCache extends LruCache<String, Bitmap>
{
    public ImageLruCache(int maxSize)
    {
        super(maxSize);
    }

    @Override
    public int sizeOf(final String key, final Bitmap bitmap)
    {
        return bitmap.getAllocationByteCount();
    }
}

/*
 * Keeps decoded bitmaps in one process-wide LRU cache whose budget is counted in bytes.
 * getInstance builds that instance lazily under a class lock, sizing it from the device's per-app
 * memory class. The overridden sizeOf makes each entry weigh its pixel bytes, so eviction follows
 * memory use.
 */
package app.media.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import app.core.AppContext;

public class BitmapCache {
	/**
	 * Volatile so the double-checked read in getInstance sees a fully built cache from any thread.
	 */
	public static volatile BitmapCache instance;
	public LruCache<String, Bitmap> lruCache;

	public BitmapCache(int maxSize) {
		lruCache = new LruCache<String, Bitmap>(maxSize) {

			/**
			 * Measure item size in bytes rather than units
			 */
			@Override
			public int sizeOf(String key, Bitmap bitmap) {
				return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}


	public static BitmapCache getInstance() {
		if (instance == null) {
			synchronized (BitmapCache.class) {
				if (instance == null) {
					ActivityManager am = (ActivityManager) AppContext.instance.context.getSystemService(Context.ACTIVITY_SERVICE);
					int memoryClass = am.getMemoryClass();
					// a sixteenth of the app's memory, kept between 1 MB and 16 MB
					int maxSize = 1024 * 1024 * memoryClass / 16;
					// For example, a memory class of 512 gives 32 MB, cut to 16 MB; 192 gives 12
					// MB, kept.
					if (maxSize > 0x1000000) {
						maxSize = 0x1000000;
					}
					if (maxSize < 0x100000) {
						maxSize = 0x100000;
					}
					instance = new BitmapCache(maxSize);
				}
			}
		}

		return instance;
	}
}

package app.media.cache;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.brivanix.kuaibao.gp.R;

import app.core.AppContext;
import app.storage.ExecutorHolder;

public class CacheManager  {
	public BitmapCache bitmapCache;
	public Context context;
	/**
	 * Built when the class is first loaded, so AppContext.instance.context must already be set by
	 * then.
	 */
	public static CacheManager instance = new CacheManager(AppContext.instance.context);

	public CacheManager() {
	}

	public CacheManager(Context app) {
		this.context = app;
		context.getPackageName();

		// clean the thumbnail cache a few seconds after start
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				ExecutorHolder.INSTANCE.getExecutor().execute(new CacheCleaner());
			}
		}, 5000);

		imageThumbSize = context.getResources().getDimensionPixelSize(R.dimen.dm_data_grid_item_thumb_width);
		videoThumbSize = context.getResources().getDimensionPixelSize(R.dimen.article_post_et_h);
		appIconSize = context.getResources().getDimensionPixelSize(R.dimen.remote_transfer_thumb_normal_size);
		// Uses the single process-wide bitmap cache, not a new one.
		bitmapCache = BitmapCache.getInstance();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addDataScheme("file");
		this.context.getPackageManager();
	}

	/**
	 * Thumbnail sizes in pixels: images, videos (the chat shows video thumbs at this width) and app
	 * icons.
	 */
	public int imageThumbSize, videoThumbSize, appIconSize;
	/**
	 * When set, FLV videos get no thumbnail.
	 */
	public boolean skipFlv;

	public static CacheManager getInstance() {
		if (instance == null) {
			synchronized (CacheManager.class) {
				if (instance == null) {
					instance = new CacheManager(AppContext.instance.context);
				}
			}
		}
		return instance;
	}

	/**
	 * Decodes an image file, sampled down to fit maxWidth x maxHeight when both are positive. With
	 * useCache the bitmap is looked up in and kept in the memory cache, keyed by path.
	 */
	public Bitmap decodeBitmap(String path, int maxWidth, int maxHeight, boolean useCache) {
		if (useCache) {
			Bitmap cached = bitmapCache.lruCache.get(path);
			if (cached != null) {
				return cached;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxWidth > 0 && maxHeight > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = computeSampleSize(options, Math.min(maxWidth, maxHeight), maxWidth * maxHeight);
			options.inJustDecodeBounds = false;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (useCache && bitmap != null) {
			bitmapCache.lruCache.put(path, bitmap);
		}
		return bitmap;
	}

	public MediaMetadataRetriever createRetriever(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		return retriever;
	}

	/**
	 * The power-of-two sample size (a multiple of 8 above 8) that keeps the shorter side at least
	 * minSideLength and the picture within maxNumOfPixels; -1 leaves a bound out.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = minSideLength == -1 ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		int initialSize;
		if (upperBound < lowerBound || minSideLength == -1) {
			initialSize = lowerBound;
		} else {
			initialSize = upperBound;
		}
		if (initialSize > 8) {
			return (initialSize + 7) / 8 * 8;
		}
		int roundedSize = 1;
		while (roundedSize < initialSize) {
			roundedSize <<= 1;
		}
		return roundedSize;
	}

}

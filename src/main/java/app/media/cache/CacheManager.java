package app.media.cache;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

		context.getResources().getDimensionPixelSize(R.dimen.dm_data_grid_item_thumb_width);
		// Uses the single process-wide bitmap cache, not a new one.
		bitmapCache = BitmapCache.getInstance();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addDataScheme("file");
		this.context.getPackageManager();
	}

}

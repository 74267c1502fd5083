/*
 * Uploads one TransferItem on its own thread and, for media items, a thumbnail of it, reporting
 * through callback. run hashes the file, reuses or fetches an upload token, and then does one of
 * three things: it finishes at once when the token response carries a url, uploads the file with
 * the Qiniu UploadManager, or fails with a code taken from the token response. During an upload
 * the worker blocks on this object until the inline callback sets uploadDone and notifies.
 * createThumb draws a bitmap by task.category, saves it as a PNG in the cache, and uploads it
 * through thumbCallback. The upload handlers write their results into the shared task.
 */
package app.thumb.upload;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;
import com.qiniu.android.utils.Etag;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;

import app.core.AppContext;
import app.download.model.ApkInfoLoader;
import app.download.model.FileUtil;
import app.util2.AppUtils;
import app.media.cache.BitmapCache;
import app.media.cache.CacheManager;
import app.net.ApiClient;
import com.qiniu.android.storage.Configuration;
import app.storage.StorageManager;
import app.util.AppHelper;

public class ThumbUploader implements Runnable {

    public Context context;
    public Thread worker;
    /**
     * The single item this uploader handles; handlers and callbacks write its url, thumbUrl and
     * currentBytes.
     */
    public TransferItem task;
    public UploadCallback callback;
    /**
     * Receives the thumbnail step's results. Progress is pinned at 99.9 and a failure is reported
     * as success, so the item completes with or without a thumbnail.
     */
    public UploadCallback thumbCallback = new UploadCallback() {
        @Override
        public void onProgress(TransferItem item, double progress) {
            item.currentBytes = 99.9;
            ThumbUploader.this.callback.onProgress(item, 99.9);
        }

        @Override
        public void onSuccess(TransferItem item) {
            ThumbUploader.this.callback.onSuccess(item);
        }

        @Override
        public void onFailure(TransferItem item, int errorCode, String errorMsg) {
            ThumbUploader.this.callback.onSuccess(item);
        }

        @Override
        public boolean isCancelled() {
            // The thumbnail upload cannot be cancelled through this callback.
            return false;
        }
    };
    /**
     * Set when a media item's main upload succeeded without a usable thumbnail; run then calls
     * createThumb after the wait.
     */
    public boolean retryPending = false;
    /**
     * Set with the notify by the upload callbacks, so a report that comes before the worker waits
     * is not lost.
     */
    public boolean uploadDone = false;

    public ThumbUploader(Context context, TransferItem item, UploadCallback callback) {
        this.context = context;
        this.callback = callback;
        task = item;
        // start comes last so that context, callback and task are set before run reads them on the
        // new thread.
        worker = new Thread(this, "Uploader");
        worker.start();
    }

    /**
     * Starts an asynchronous put of file under key, which both callers pass as the file's Etag,
     * with the token from tokenResponse. Completion goes to UploadCompletionHandler and progress
     * to UploadProgressHandler. callback also serves as the cancellation signal, and params
     * carries the x:filename custom variable.
     */
    public final void upload(File file, String key, TokenResponse tokenResponse, UploadCallback callback, HashMap<String, String> params, boolean isThumb) {
        FileRecorder recorder = null;
        try {
            // Resume records go under a hidden folder in external storage; an IOException leaves
            // recorder null, and the upload then runs without one.
            recorder = new FileRecorder(Environment.getExternalStorageDirectory().toString() + "/zapya/.tmp");
        } catch (IOException e) {
            e.printStackTrace();
        }
        new UploadManager(new Configuration.Builder().recorder(recorder, new IdentityKeyGenerator(this)).zone(uploadZone()).build()).put(file, key, tokenResponse.token, new UploadCompletionHandler(this, isThumb, callback), new UploadOptions(params, null, false, new UploadProgressHandler(this, callback),callback));
    }

    /**
     * Uploads go to the host of the app's backend (ApiClient.baseUrl()), which issues the tokens.
     */
    public static Zone uploadZone() {
        return new FixedZone(new String[]{URI.create(ApiClient.baseUrl()).getAuthority()});
    }

    /**
     * Makes a thumbnail bitmap from filePath according to task.category; categories other than
     * image, video, app and audio get none. The bitmap is written as a PNG named by
     * FileUtil.md5PathFor in the cache thumb folder, then uploaded. Decode failures caught below
     * leave bitmap null, and the item is then reported as a success without a thumbnail.
     */
    public final void createThumb(String filePath, UploadCallback callback) {
        Bitmap bitmap = null;
        String url = null;
        if ("image".equals(task.category)) {
            CacheManager provider = CacheManager.getInstance();
            int thumbWidth = provider.imageThumbSize;
            try {
                bitmap = provider.decodeBitmap(filePath, 0, 0, false);
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int thumbHeight;
                    // the short side is kept at no less than 42% of the long one
                    if (width < height) {
                        // Example with imageThumbSize 200 and a 1000x3000 image: scaledWidth is
                        // 66, and 66*100/200 is 33, below 42, so the thumbnail becomes 84x200.
                        int scaledWidth = (int) ((float) width / height * thumbWidth);
                        thumbHeight = thumbWidth;
                        thumbWidth = scaledWidth * 100 / thumbWidth < 42 ? thumbWidth * 42 / 100 : scaledWidth;
                    } else {
                        // For landscape or square images the width stays thumbWidth; a 3000x1000
                        // image gives 66, which is raised to 84, so the result is 200x84.
                        thumbHeight = (int) ((float) height / width * thumbWidth);
                        if (thumbHeight * 100 / thumbWidth < 42) {
                            thumbHeight = thumbWidth * 42 / 100;
                        }
                    }
                    // extractThumbnail center-crops to the computed size; with
                    // OPTIONS_RECYCLE_INPUT it also recycles the decoded source.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                }
            } catch (Exception e) {
                bitmap = null;
            } catch (OutOfMemoryError e) {
                // On out-of-memory the shared bitmap LRU cache is emptied to free memory, and no
                // thumbnail is made this time.
                provider.bitmapCache.lruCache.evictAll();
                bitmap = null;
            }
        } else if ("video".equals(task.category)) {
            CacheManager provider = CacheManager.getInstance();
            try {
                boolean isFlv = filePath != null && filePath.toLowerCase().endsWith(".flv");
                // FLV files are skipped entirely when the cache manager's skipFlv flag is set.
                if (!(provider.skipFlv && isFlv)) {
                    MediaMetadataRetriever retriever = provider.createRetriever(filePath);
                    Bitmap frame;
                    try {
                        // A time of -1 is tried first; if that throws or returns null, the
                        // no-argument overload is tried.
                        frame = retriever.getFrameAtTime(-1L);
                    } catch (Throwable t) {
                        frame = null;
                    }
                    if (frame == null) {
                        try {
                            frame = retriever.getFrameAtTime();
                        } catch (Throwable t) {
                        }
                    }
                    try {
                        // Released before any scaling, even when no frame was found; release
                        // errors are ignored.
                        retriever.release();
                    } catch (RuntimeException e) {
                    }
                    if (frame != null) {
                        int width = frame.getWidth();
                        int height = frame.getHeight();
                        int max = Math.max(width, height);
                        int size = provider.videoThumbSize;
                        if (max > size) {
                            // size*100/max/100 equals size/max. For example, a 1920x1080 frame
                            // with videoThumbSize 320 scales by 1/6 to 320x180.
                            float scale = size * 100.0F / max / 100.0F;
                            Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.round(width * scale), Math.round(scale * height), true);
                            // createScaledBitmap can return the same object when the sizes match,
                            // so the source is recycled only when a new bitmap was made.
                            if (scaled != frame) {
                                frame.recycle();
                            }
                            frame = scaled;
                        }
                        if (frame != null) {
                            int thumbSize = provider.videoThumbSize;
                            // Cropped to a height of 0.56 times the width: with videoThumbSize 320
                            // the result is 320x179.
                            bitmap = ThumbnailUtils.extractThumbnail(frame, thumbSize, (int) (thumbSize * 0.56), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                provider.bitmapCache.lruCache.evictAll();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if ("app".equals(task.category)) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                // For apps, task.packageName is read from apkInfo. Not installed means the icon is read
                // from task.path.
                applicationInfo = packageManager.getApplicationInfo(task.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                applicationInfo = null;
            }
            if (applicationInfo != null) {
                try {
                    Drawable icon = packageManager.getApplicationIcon(task.packageName);
                    // Only a BitmapDrawable or, on Android 8.0 and above, an AdaptiveIconDrawable
                    // is converted; any other drawable type leaves bitmap null.
                    if (icon instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) icon).getBitmap();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon instanceof AdaptiveIconDrawable) {
                        // The adaptive icon's background and foreground are stacked and drawn onto
                        // an ARGB_8888 bitmap of their intrinsic size.
                        Drawable[] layers = {((AdaptiveIconDrawable) icon).getBackground(),
                                ((AdaptiveIconDrawable) icon).getForeground()};
                        LayerDrawable layerDrawable = new LayerDrawable(layers);
                        bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(),
                                layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        layerDrawable.draw(canvas);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // not installed: take the icon from the package file
                CacheManager provider = CacheManager.getInstance();
                bitmap = ApkInfoLoader.getInstance().loadApkIcon(task.path);
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = null;
                } else {
                    int targetWidth = provider.appIconSize;
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Icons within appIconSize on both sides are kept as they are. Larger ones are
                    // scaled so the long side equals appIconSize, keeping the ratio: with 96, a
                    // 192x144 icon gives 96x72 and a 144x192 icon gives 72x96.
                    if (width > targetWidth || height > targetWidth) {
                        float ratio = (float) width / height;
                        int targetHeight;
                        if (width > height) {
                            targetHeight = (int) (targetWidth / ratio);
                        } else if (height > width) {
                            targetHeight = targetWidth;
                            targetWidth = (int) (targetWidth * ratio);
                        } else {
                            targetHeight = targetWidth;
                        }
                        bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                    }
                }
            }
        } else if ("audio".equals(task.category)) {
            // Only positive album ids not yet recorded as failed are tried; other audio items get
            // no thumbnail.
            if (task.albumId != 0L && task.albumId >= 0L && !AlbumArtCache.failedAlbumIds.contains(task.albumId)) {
                Uri uri = ContentUris.withAppendedId(AlbumArtCache.albumArtUri, task.albumId);
                if (uri != null) {
                    ParcelFileDescriptor descriptor = null;
                    try {
                        descriptor = AppContext.instance.context.getContentResolver().openFileDescriptor(uri, "r");
                        FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // The first pass reads only the image size, so inSampleSize can be chosen
                        // before any pixels are decoded.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                        if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1) {
                            // The target is 80 density-independent pixels. At density 2.0 that is
                            // 160, with 160*160 passed to computeSampleSize as the pixel limit.
                            int size = (int) (AppContext.instance.context.getResources().getDisplayMetrics().density * 80.0F);
                            options.inSampleSize = CacheManager.computeSampleSize(options, size, size * size);
                            options.inJustDecodeBounds = false;
                            options.inDither = false;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                        }
                    } catch (Exception e) {
                        // artwork that cannot be read is not tried again
                        AlbumArtCache.failedAlbumIds.add(task.albumId);
                    } catch (OutOfMemoryError e) {
                        // Out-of-memory creates the CacheManager singleton under a class lock if
                        // it does not exist yet, then empties its bitmap LRU cache; the album id
                        // is not marked failed.
                        if (CacheManager.instance == null) {
                            synchronized (CacheManager.class) {
                                if (CacheManager.instance == null) {
                                    CacheManager.instance = new CacheManager(AppContext.instance.context);
                                }
                            }
                        }
                        BitmapCache cache = CacheManager.instance.bitmapCache;
                        if (cache != null) {
                            cache.lruCache.evictAll();
                        }
                    } finally {
                        // The descriptor is closed on every path, including after errors.
                        if (descriptor != null) {
                            try {
                                descriptor.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
        if (null != bitmap) {
            // The thumbnail is stored in the thumb directory under the app cache folder, which is
            // created when missing.
            String thumbCacheDir = StorageManager.getInstance().initCacheDir(AppContext.instance.context) + File.separator + "thumb";
            File des = AppUtils.resolveFile(thumbCacheDir);
            if (!des.exists()) {
                des.mkdirs();
            }
            String md5Path = FileUtil.md5PathFor(filePath, thumbCacheDir);
            // url is set before writing, so a failed write is caught by the existence check below
            // rather than here.
            url = md5Path;
            File thumbFile = AppUtils.resolveFile(md5Path);
            try {
                thumbFile.createNewFile();
                OutputStream os = null;
                try {
                    os = FileUtil.openOutputStream(thumbFile);
                    // Written as PNG; compression and write errors are swallowed, and the stream
                    // is closed in finally.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.flush();
                } catch (Exception e) {
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } catch (IOException e) {
            }
        }

        // Without a stored thumbnail, the main item is reported as a success through the outer
        // callback and completes without thumbUrl.
        if (null == url) {
            this.callback.onSuccess(task);
        } else {
            File file = AppUtils.resolveFile(url);
            if (!file.exists()) {
                this.callback.onSuccess(task);
            } else {
                String hash = null;
                try {
                    // The thumbnail's Etag is both the hash sent with the token request and the
                    // storage key; a hashing failure leaves it null.
                    hash = Etag.file(file);
                } catch (Exception e) {
                }
                final TokenResponse info = AppHelper.fetchUploadToken(file.length(), hash);
                // A url in the token response means no upload is made: thumbUrl is taken from
                // imageUrl and the item succeeds.
                if (info.url != null) {
                    task.thumbUrl = info.imageUrl;
                    callback.onSuccess(task);
                } else if (info.token != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("x:filename", task.title + "-thumb.jpg");
                    // isThumb set to true makes the completion handler store only the returned u
                    // value, as thumbUrl.
                    upload(file, hash, info, callback, params, true);
                } else {
                    callback.onSuccess(task);
                }
            }
        }
    }

    /**
     * Runs on the worker thread. It checks the file and gets a token, then either finishes,
     * uploads and waits, or fails; after the wait, a pending thumbnail is made.
     */
    @Override
    public void run() {
        final String path = task.path;
        File file = AppUtils.resolveFile(path);
        if (!file.exists()) {
            Log.w("ThumbUploader", "FILE:" + path + " doesn't exist");
            // A missing source file fails the item with code 115 before any token request.
            callback.onFailure(task, 115, "");
            return;
        }
        String hash = null;
        try {
            // A hashing failure leaves hash null, and the token is still requested with it.
            hash = Etag.file(file);
        } catch (Exception e) {
        }
        TokenResponse tokenResponse;
        boolean updateRequired = false;
        // A saved token is reused until its expireTime, compared with currentTimeMillis, has
        // passed. A missing or expired token is fetched again and stored on the task.
        if (null == task.tokenResponse) {
            tokenResponse = AppHelper.fetchUploadToken(file.length(), hash);
            task.tokenResponse = tokenResponse;
            updateRequired = true;
        } else {
            if (task.tokenResponse.expireTime < System.currentTimeMillis()) {
                tokenResponse = AppHelper.fetchUploadToken(file.length(), hash);
                task.tokenResponse = tokenResponse;
                updateRequired = true;
            } else {
                tokenResponse = task.tokenResponse;
            }
        }
        // A fresh token is written back through the task's content uri, so it is kept with the
        // stored item.
        if (updateRequired) {
            ContentValues vals = task.toContentValues();
            context.getContentResolver().update(task.contentUri, vals, null, null);
        }
        // The token response carries a url, so nothing is uploaded. Non-media items, and media
        // items that came with an imageUrl, succeed at once; other media items go on to make a
        // thumbnail.
        if (null != tokenResponse.url) {
            task.url = tokenResponse.url;
            task.expireTime = tokenResponse.expireTime;
            if (!task.isMediaCategory()
                    || !TextUtils.isEmpty(tokenResponse.imageUrl)) {
                task.thumbUrl = tokenResponse.imageUrl;
                callback.onSuccess(task);
                return;
            } else {
                // createThumb reports on its own; nothing is uploaded here to wait for
                createThumb(task.path, thumbCallback);
                return;
            }
        } else if (null != tokenResponse.token) {
            task.expireTime = tokenResponse.expireTime;
            HashMap<String, String> params = new HashMap<>();
            params.put("x:filename", task.title);
            upload(file, hash, tokenResponse, new UploadCallback() {
                @Override
                public void onProgress(TransferItem item, double progress) {
                    // The fraction is turned into 0 to 100, and media items stop at 99: 0.995
                    // becomes 99.5 and then 99, leaving the last step to the thumbnail.
                    progress = progress * 100;
                    if (item.isMediaCategory() && progress > 99) {
                        progress = 99;
                    }
                    item.currentBytes = progress;
                    ThumbUploader.this.callback.onProgress(item, progress);
                }

                @Override
                public void onSuccess(TransferItem item) {
                    // A media item without thumbUrl, or one marked finished, is saved and flagged
                    // for createThumb instead of being reported; the thumbnail step reports
                    // success later.
                    if (item.isMediaCategory() && (TextUtils.isEmpty(item.thumbUrl) || item.finished)) {
                        retryPending = true;
                        ContentValues vals = item.toContentValues();
                        context.getContentResolver().update(item.contentUri, vals, null, null);
                    } else {
                        ThumbUploader.this.callback.onSuccess(item);
                    }
                    synchronized (ThumbUploader.this) {
                        uploadDone = true;
                        ThumbUploader.this.notify();
                    }
                }

                @Override
                public void onFailure(TransferItem item, int errorCode, String errorMsg) {
                    Log.i("ThumbUploader", "upload onError:" + errorCode + "," + errorMsg);
                    ThumbUploader.this.callback.onFailure(item, errorCode, errorMsg);
                    synchronized (ThumbUploader.this) {
                        uploadDone = true;
                        ThumbUploader.this.notify();
                    }
                }

                @Override
                public boolean isCancelled() {
                    // The upload manager polls this, so pausing the task stops the running upload.
                    return task.paused;
                }
            }, params, false);
        } else {
            // With neither url nor token, the failure code comes from the response: status 2 gives
            // 112, errorCode 20 gives 111, errorCode 22 and 23 both give 22, and any other value
            // passes errorCode through.
            if (tokenResponse.status == 2) {
                Log.w("ThumbUploader", "upload unsupported:" + tokenResponse.rawJson);
                callback.onFailure(task, 112, "china cache is not supported");
                return;
            } else if (tokenResponse.errorCode == 20) {
                Log.w("ThumbUploader", "upload file too large:" + tokenResponse.rawJson);
                callback.onFailure(task, 111, "file too large");
                return;
            } else if (tokenResponse.errorCode == 22) {
                Log.w("ThumbUploader", "upload forbidden:" + tokenResponse.rawJson);
                callback.onFailure(task, 22, "upload forbidden");
                return;
            } else if (tokenResponse.errorCode == 23) {
                Log.w("ThumbUploader", "daily upload limit reached:" + tokenResponse.rawJson);
                callback.onFailure(task, 22, "daily upload limit reached");
                return;
            } else {
                if (null != tokenResponse.token) {

                } else {
                    Log.w("ThumbUploader", "upload token missing:" + tokenResponse.rawJson);
                    callback.onFailure(task, tokenResponse.errorCode, "upload token missing");
                    return;
                }
            }
        }
        // wait until the upload callbacks report back
        synchronized (this) {
            try {
                // The loop on uploadDone covers a notify that came before this wait; an interrupt
                // leaves the loop early, and the retryPending check below still runs.
                while (!uploadDone) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Only the inline onSuccess sets retryPending, so a failed upload skips the thumbnail.
        if (retryPending) {
            createThumb(task.path, thumbCallback);
        }
    }
}

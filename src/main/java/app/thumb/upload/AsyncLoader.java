/*
 * Tracks one LoadRequest per transfer id for views that show upload or download progress. The
 * nested handlers receive results from the upload and download services and pass each one to a
 * worker task on the shared executor. Those tasks post updaters to mainHandler, which update the
 * request on the main thread and then notify the listener. The service and handler fields start
 * null, and ThumbnailLoader fills them on first use.
 */
package app.thumb.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import app.download.manager.UploadManager;
import app.download.manager.UploadRowObserver;
import app.download.model.DownloadInfo;
import app.download.model.TransferManager;
import app.storage.ExecutorHolder;

import java.lang.ref.WeakReference;

public class AsyncLoader<AttachInfo, UpdateInfo> {
    public LongSparseArray<LoadRequest> requests;
    public int loaderType;
    public Context context;
    public Handler mainHandler;
    public UpdateListener<UpdateInfo> listener;

    public AsyncLoader(Context context, UpdateListener<UpdateInfo> listener, int loaderType) {
        this.context = context;
        this.loaderType = loaderType;
        this.requests = new LongSparseArray<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

    public class UploadHandler extends UploadRowObserver.UploadCallback {
        public UploadHandler(int taskId) {
            this.taskId = taskId;
        }

        /**
         * The cast requires this loader to be a ThumbnailLoader, or it throws ClassCastException;
         * the id is narrowed to int for the task.
         */
        @Override
        public void onResult(long id, TransferItem task) {
            ThumbnailLoader loader = (ThumbnailLoader) AsyncLoader.this;
            ExecutorHolder.INSTANCE.getExecutor().execute(new MsgUploadTask(loader, (int) id, task));
        }
    }

    public class DownloadHandler extends TransferManager.TaskCallback {
        public DownloadHandler(int code) {
            this.code = code;
        }

        @Override
        public void onEvent(long id, DownloadInfo task) {
            ThumbnailLoader loader = (ThumbnailLoader) AsyncLoader.this;
            ExecutorHolder.INSTANCE.getExecutor().execute(new MsgDownloadTask(loader, (int) id, task));
        }
    }

    public class LoadRequest {
        public AttachInfo attachInfo;
        public double progress;
        public long key;
        /**
         * Stays -1 until the first update arrives, and ThumbnailLoader withholds the request while
         * the status is negative.
         */
        public int status = -1;
        /**
         * Weak, so a pending request does not keep its view alive.
         */
        public WeakReference<UpdateInfo> viewRef;

        public LoadRequest(UpdateInfo view) {
            this.viewRef = new WeakReference<>(view);
        }
    }
    public UploadManager uploadService;
    public TransferManager downloadService;
    public DownloadHandler downloadHandler;
    public UploadHandler uploadHandler;
}

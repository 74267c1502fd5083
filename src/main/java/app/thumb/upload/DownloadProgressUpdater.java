/*
 * Runs on the main thread after MsgDownloadTask posts it. It copies a download's status and
 * percent progress into the matching LoadRequest, sends message 4 to the service on status 20, and
 * notifies the listener. It does nothing when no request exists for the id.
 */
package app.thumb.upload;

import android.os.Handler;

import app.chat.ChatAdapter;
import app.download.model.DownloadInfo;
import app.download.model.TransferManager;

public class DownloadProgressUpdater implements Runnable {
    public final AsyncLoader owner;
    public final long id;
    public final DownloadInfo task;

    public DownloadProgressUpdater(AsyncLoader owner, long id, DownloadInfo task) {
        this.owner = owner;
        this.id = id;
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        AsyncLoader.LoadRequest req = (AsyncLoader.LoadRequest) owner.requests.get(id);
        if (req != null) {
            if (task != null) {
                req.status = task.status;
                // A zero total would give NaN or Infinity, so progress is set to 0; a negative
                // current count also gives 0. For example, 512 of 2048 bytes gives 25.0.
                if (task.totalBytes == 0) {
                    req.progress = 0.0d;
                } else if (task.currentBytes >= 0) {
                    req.progress = (((double) task.currentBytes) * 100.0d) / ((double) task.totalBytes);
                } else {
                    req.progress = 0.0d;
                }
            } else {
                // A null task is treated as status 20.
                req.status = 20;
            }
            if (req.status == 20) {
                TransferManager downloadService = owner.downloadService;
                long key = req.key;
                AsyncLoader.DownloadHandler downloadHandler = owner.downloadHandler;
                Handler queue = downloadService.database.handler;
                // Message 4 carries the request key, narrowed to int, and the shared download
                // handler.
                queue.sendMessage(queue.obtainMessage(4, 0, (int) key, downloadHandler));
            }
            if (owner.listener != null) {
                // The view may have been collected, so the listener can receive null.
                Object view = req.viewRef.get();
                ChatAdapter chatAdapter = (ChatAdapter) owner.listener;
                chatAdapter.onLoadProgress(req, view);
            }
        }
    }
}

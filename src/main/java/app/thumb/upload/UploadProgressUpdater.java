/*
 * Main-thread step posted by MsgUploadTask. It copies an upload's status and progress into its
 * LoadRequest, sends message 4 to the upload dispatcher on status 20, and notifies the listener.
 * It does nothing for an unknown id.
 */
package app.thumb.upload;

import app.chat.ChatAdapter;
import app.download.manager.UploadManager;
import app.localfile.queue.MessageQueue;

public class UploadProgressUpdater implements Runnable {
    public final AsyncLoader owner;
    public final long id;
    public final TransferItem task;

    public UploadProgressUpdater(AsyncLoader owner, long id, TransferItem task) {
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
                // currentBytes is copied as is; unlike the download updater, no percentage is
                // computed here.
                req.progress = task.currentBytes;
            } else {
                // A null task counts as status 20.
                req.status = 20;
            }
            if (req.status == 20) {
                UploadManager uploadService = owner.uploadService;
                int key = (int) id;
                AsyncLoader.UploadHandler uploadHandler = owner.uploadHandler;
                MessageQueue queue = uploadService.rowObserver.dispatcher;
                queue.sendMessageDelayed(queue.obtainMessage(4, 0, key, uploadHandler), 0L);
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

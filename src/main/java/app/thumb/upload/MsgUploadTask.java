package app.thumb.upload;

import app.chat.ChatAdapter;
import app.chat.model.Message2;
import app.chat.storage.MessageDao;
import app.core.AppContext;

/**
 * Upload counterpart of MsgDownloadTask. It runs on the executor and posts its UI update
 * afterwards.
 */
public class MsgUploadTask implements Runnable {
    public final ThumbnailLoader loader;
    public final int key;
    public final TransferItem task;

    public MsgUploadTask(ThumbnailLoader loader, int key, TransferItem task) {
        this.loader = loader;
        this.key = key;
        this.task = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        int status;
        AppContext ctx = AppContext.instance;
        ThumbnailLoader loader = this.loader;
        int key = this.key;
        AsyncLoader.LoadRequest req = (AsyncLoader.LoadRequest) loader.requests.get((long) key);
        if (req != null && req.attachInfo != null) {
            Message2 item = (Message2) req.attachInfo;
            TransferItem task = this.task;
            // A null task is handled exactly like status 20.
            status = task != null ? task.status : 20;
            if (status == 20) {
                item.putString("z_msg_up_id", "-1");
                MessageDao.saveItem(((ChatAdapter) loader.listener).chatUid, item);
            } else if (status == 0) {
                item.putString("z_msg_up_id", "-1");
                // the row's copy keeps the outcome the upload manager stores, so saving it loses none
                item.putString("z_msg_url", task.url);
                item.putString("z_msg_exp", String.valueOf(task.sequence));
                item.putBoolean("z_msg_upd", true);
                MessageDao.saveItem(((ChatAdapter) loader.listener).chatUid, item);
            }
        }
        // The update is posted even when no request or message was found.
        ThumbnailLoader loader2 = this.loader;
        loader2.mainHandler.post(new UploadProgressUpdater(loader2, this.key, this.task));
    }
}

/*
 * Upload counterpart of MsgDownloadTask. On the shared executor it saves the message's upload
 * result through MessageDao, then posts an UploadProgressUpdater to the main thread.
 */
package app.thumb.upload;

import app.chat.ChatAdapter;
import app.chat.model.Message2;
import app.chat.storage.MessageDao;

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
        AsyncLoader.LoadRequest req = loader.requests.get(key);
        if (req != null && req.attachInfo != null) {
            Message2 item = (Message2) req.attachInfo;
            // A null task counts as status 20, so task is non-null whenever status is 0.
            status = task != null ? task.status : 20;
            // Status 20 clears the upload id to "-1". Status 0 clears it too and stores the url,
            // the expiry as a decimal string and the z_msg_upd flag. Other statuses save nothing.
            if (status == 20) {
                item.putString("z_msg_up_id", "-1");
                MessageDao.saveItem(((ChatAdapter) loader.listener).chatUid, item);
            } else if (status == 0) {
                item.putString("z_msg_up_id", "-1");
                // the row's copy keeps the outcome the upload manager stores, so saving it loses none
                item.putString("z_msg_url", task.url);
                item.putString("z_msg_exp", String.valueOf(task.expireTime));
                item.putBoolean("z_msg_upd", true);
                MessageDao.saveItem(((ChatAdapter) loader.listener).chatUid, item);
            }
        }
        // Posted for every result, so the view is refreshed even when nothing was saved.
        loader.mainHandler.post(new UploadProgressUpdater(loader, key, task));
    }
}

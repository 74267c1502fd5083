/*
 * Runs on the shared executor for each download result. When the transfer reaches status 20 or 0,
 * it saves the message's download fields through MessageDao. It then posts a
 * DownloadProgressUpdater to the main thread.
 */
package app.thumb.upload;

import app.chat.ChatAdapter;
import app.chat.model.Message2;
import app.chat.storage.MessageDao;
import app.download.model.DownloadInfo;
import app.util.AppHelper;

public class MsgDownloadTask implements Runnable {
    public final ThumbnailLoader loader;
    public final int key;
    public final DownloadInfo task;

    public MsgDownloadTask(ThumbnailLoader loader, int key, DownloadInfo task) {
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
            // A null task counts as status 20, so task is non-null in the status 0 branch.
            status = task != null ? task.status : 20;
            if (status == 20) {
                item.putString("z_msg_down_id", "-1");
                MessageDao.saveItem(((ChatAdapter) loader.listener).chatUid, item);
            } else if (status == 0 && AppHelper.getDownloadId(item) != -1L) {
                item.putString("z_msg_down_id", "-1");
                item.putString("z_msg_r_path", task.path);
                MessageDao.saveItem(((ChatAdapter) loader.listener).chatUid, item);
            }
        }
        // Posted even when there is no request; in that case the updater does nothing.
        loader.mainHandler.post(new DownloadProgressUpdater(loader, key, task));
    }
}

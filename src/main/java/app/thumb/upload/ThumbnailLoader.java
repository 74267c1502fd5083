/*
 * Finds or creates the progress request for a chat message's attachment. Messages from the current
 * user take the upload path, keyed by z_msg_up_id and registered with UploadManager. Other
 * messages take the download path, keyed by AppHelper.getDownloadId and registered with
 * TransferManager. Both paths create and register a request once, refresh its view on later calls,
 * and return null until a first status arrives.
 */
package app.thumb.upload;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import app.chat.model.Message2;
import app.download.manager.UploadManager;
import app.download.model.TransferManager;
import app.localfile.queue.MessageQueue;
import app.model.UserProfile;
import app.util.AppHelper;

import java.lang.ref.WeakReference;

public class ThumbnailLoader extends AsyncLoader<Message2, View> {
    public ThumbnailLoader(Context context, UpdateListener<View> listener) {
        // 198603 is the loaderType that both handlers receive.
        super(context, listener, 198603);
    }

    public LoadRequest obtainRequest(Message2 item, View view) {
        // item.user must be non-null, or this line throws.
        if (item.user.equals(UserProfile.currentUid)) {
            long fileId = -1L;
            try {
                // A missing or unparsable id leaves -1, and any id of 0 or below returns null.
                fileId = Long.parseLong(item.getString("z_msg_up_id", String.valueOf(-1L)));
            } catch (Exception e) {
            }
            if (fileId <= 0) {
                return null;
            }
            LoadRequest req = requests.get(fileId);
            // A request already at status 20 or 0 is returned as is, and its view reference is not
            // replaced.
            if (req == null || !(req.status == 20 || req.status == 0)) {
                if (req == null) {
                    if (uploadService == null) {
                        uploadService = UploadManager.getInstance(context);
                    }
                    if (uploadHandler == null) {
                        uploadHandler = new UploadHandler(loaderType);
                    }
                    req = new LoadRequest(view);
                    req.key = fileId;
                    req.attachInfo = item;
                    // Stored before registering: the service answers at once, on other threads.
                    requests.put(fileId, req);
                    MessageQueue queue = uploadService.rowObserver.dispatcher;
                    // Message 3 carries the id, narrowed to int, and the shared upload handler.
                    queue.sendMessageDelayed(queue.obtainMessage(3, 0, (int) fileId, uploadHandler), 0L);
                } else {
                    req.viewRef = new WeakReference<>(view);
                }
                // A fresh request still has status -1, so the first call for an id returns null.
                // For example, id 42 asked for twice returns null both times until an updater has
                // set a status.
                if (req.status < 0) {
                    return null;
                }
            }
            return req;
        }
        long downId = AppHelper.getDownloadId(item);
        if (downId <= 0) {
            return null;
        }
        LoadRequest req = requests.get(downId);
        // Follows the same steps as the upload branch, using the download service's handler.
        if (req == null || !(req.status == 20 || req.status == 0)) {
            if (req == null) {
                if (downloadService == null) {
                    downloadService = TransferManager.getInstance();
                }
                if (downloadHandler == null) {
                    downloadHandler = new DownloadHandler(loaderType);
                }
                req = new LoadRequest(view);
                req.key = downId;
                req.attachInfo = item;
                requests.put(downId, req);
                Handler queue = downloadService.database.handler;
                queue.sendMessage(queue.obtainMessage(3, 0, (int) downId, downloadHandler));
            } else {
                req.viewRef = new WeakReference<>(view);
            }
            if (req.status < 0) {
                return null;
            }
        }
        return req;
    }
}

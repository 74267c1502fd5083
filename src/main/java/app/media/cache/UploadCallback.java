/*
 * Callback for a finished transfer. It writes the reported row id to the message under
 * z_msg_down_id and saves the message for the uploader's current contact. When a listener is
 * present, it also posts a message with what set to 3 to the listener host's UI handler, carrying
 * the listener's own message.
 */
package app.media.cache;

import android.net.Uri;
import android.os.Message;

import app.chat.DownloadCallback;
import app.chat.model.Message2;
import app.chat.storage.MessageDao;
import app.download.model.DownloadEntry.ResultCallback;

public class UploadCallback implements ResultCallback {

    public final Message2 item;
    public final MessageUploader uploader;
    public final MessageUploader.UploadListener listener;

    public UploadCallback(MessageUploader uploader, Message2 item, MessageUploader.UploadListener listener) {
        this.uploader = uploader;
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void onFileReady(long id, Uri path) {
        // The id is written before the save, so it stays on the in-memory message even if saving
        // throws.
        item.putString("z_msg_down_id", "" + id);
        try {
            MessageDao.saveItem(uploader.activity.contact.uid, item);
            if (listener != null) {
                // listener must be a DownloadCallback. Any other type throws
                // ClassCastException, and the catch swallows it, as it does a failed save.
                DownloadCallback transferListener = (DownloadCallback) listener;
                Message message = new Message();
                message.what = 3;
                message.obj = transferListener.message;
                transferListener.host.uiHandler.sendMessage(message);
            }
        } catch (Exception e) {

        }

    }
}

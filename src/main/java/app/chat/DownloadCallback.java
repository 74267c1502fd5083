/*
 * Upload listener that holds the chat adapter and the message being fetched; MessageClickListener
 * passes it into an UploadCallback when a download starts.
 */
package app.chat;

import app.media.cache.MessageUploader;
import app.chat.model.Message2;

public class DownloadCallback implements MessageUploader.UploadListener {

    public final ChatAdapter host;

    public final Message2 message;

    public DownloadCallback(final ChatAdapter chatAdapter, final Message2 item) {
        this.host = chatAdapter;
        this.message = item;
    }

}

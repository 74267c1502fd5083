/*
 * Forwards upload progress for any key to the callback as progress on the owner's task, unscaled;
 * ThumbUploader's main callback multiplies it by 100.
 */
package app.thumb.upload;

import com.qiniu.android.storage.UpProgressHandler;

public class UploadProgressHandler implements UpProgressHandler {
    public final ThumbUploader owner;
    public final UploadCallback callback;

    public UploadProgressHandler(ThumbUploader thumbUploader,
                                 UploadCallback callback) {
        this.owner = thumbUploader;
        this.callback = callback;
    }

    @Override
    public void progress(String key, double percent) {
        callback.onProgress(owner.task, percent);
    }
}

/*
 * Turns the upload manager's completion result into UploadCallback calls for the owner's task. A
 * null response becomes a failure chosen from the ResponseInfo state: a broken network, a
 * cancellation, or otherwise the status code. A successful thumbnail upload stores only thumbUrl,
 * while a main upload stores url and thumbUrl. A response that is not OK fails with the HTTP
 * status and error text.
 */
package app.thumb.upload;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import org.json.JSONObject;

public class UploadCompletionHandler implements UpCompletionHandler {

    public final ThumbUploader owner;
    public final boolean isThumb;
    public final UploadCallback callback;

    public UploadCompletionHandler(ThumbUploader owner, boolean isThumb, UploadCallback callback) {
        this.owner = owner;
        this.isThumb = isThumb;
        this.callback = callback;
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        if (null == response) {
            if (info.isNetworkBroken()) {
                callback.onFailure(owner.task, 112, "network error while upload");
            } else if (info.isCancelled()) {
                callback.onFailure(owner.task, 7, "cancelled by user");
            } else if (info.isNetworkBroken()) {
                callback.onFailure(owner.task, 10, "waiting for wifi!");
            } else {
                callback.onFailure(owner.task, info.statusCode, "response is null!");
            }
        } else {
            if (info.isOK()) {
                if (isThumb) {
                    // A thumbnail upload stores only its url, as thumbUrl.
                    owner.task.thumbUrl = response.optString("u");
                } else {
                    owner.task.url = response.optString("u", null);
                    owner.task.thumbUrl = response.optString("imgu", null);
                    response.optString("k");
                    // The main file must yield a url, but thumbUrl may stay null; ThumbUploader's
                    // success path then makes a thumbnail for media items.
                    if (null == owner.task.url) {
                        callback.onFailure(owner.task, 114, "url is null");
                        return;
                    }
                }
                callback.onSuccess(owner.task);
            } else {
                callback.onFailure(owner.task, info.statusCode, info.error);
            }
        }
    }
}

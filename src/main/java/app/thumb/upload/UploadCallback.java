/*
 * Upload callback for a TransferItem that reports progress, success, or failure with a status code
 * and message, and inherits Qiniu's cancellation check.
 */
package app.thumb.upload;

import com.qiniu.android.storage.UpCancellationSignal;

public interface UploadCallback extends UpCancellationSignal {
    void onProgress(TransferItem task, double progress);

    void onSuccess(TransferItem task);

    void onFailure(TransferItem task, int statusCode, String statusMsg);
}

/*
 * First step of the avatar upload chain: emits exactly one TokenResponse, then completes.
 */
package app.core.main.upload;

import com.qiniu.android.utils.Etag;

import java.io.File;

import app.thumb.upload.TokenResponse;
import app.util.AppHelper;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Starts an avatar upload: the backend's upload token for the file, asked by its size and Qiniu
 * etag as ThumbUploader asks (a blocking call, so subscribe off the main thread).
 */
public class AvatarSource implements ObservableOnSubscribe<TokenResponse> {
    public final File file;

    public AvatarSource(File file) {
        this.file = file;
    }

    @Override
    public void subscribe(ObservableEmitter<TokenResponse> emitter) throws Exception {
        // Etag.file hashes the file's contents, so the token is asked for these exact bytes;
        // anything thrown here becomes the chain's error.
        emitter.onNext(AppHelper.fetchUploadToken(file.length(), Etag.file(file)));
        emitter.onComplete();
    }
}

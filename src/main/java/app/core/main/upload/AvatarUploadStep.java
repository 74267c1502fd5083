/*
 * Middle step of the avatar upload chain, between AvatarSource's token and AvatarResultStep; both
 * steps hold the same one-element uploaded array, which carries a url past this step when no
 * upload runs.
 */
package app.core.main.upload;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import app.thumb.upload.ThumbUploader;
import app.thumb.upload.TokenResponse;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * Sends the file with the token to the upload host that ThumbUploader uses, and hands on the
 * upload's answer. When the backend holds these bytes already, its url goes into the slot and
 * nothing is sent.
 */
public class AvatarUploadStep implements Function<TokenResponse, ObservableSource<JSONObject>> {
    public final String[] uploaded;
    public final File file;

    public AvatarUploadStep(String[] uploaded, File file) {
        this.uploaded = uploaded;
        this.file = file;
    }

    @Override
    public ObservableSource<JSONObject> apply(TokenResponse token) throws Exception {
        // The empty JSONObject passed on here has no u, so AvatarResultStep falls back to the
        // slot.
        if (token.url != null) {
            uploaded[0] = token.url;
            return Observable.just(new JSONObject());
        }
        // syncPut blocks until the upload ends, with no key and no extra options; the zone comes
        // from ThumbUploader so both uploaders reach the same host.
        ResponseInfo info = new UploadManager(new Configuration.Builder().zone(ThumbUploader.uploadZone()).build())
                .syncPut(file, null, token.token, null);
        // A failed upload fails the chain with its status code and error text.
        if (!info.isOK()) {
            throw new IOException(info.statusCode + " " + info.error);
        }
        return Observable.just(info.response);
    }
}

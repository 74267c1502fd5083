/*
 * Last step of the avatar upload chain; it reads the url from the one-element slot it shares with
 * AvatarUploadStep.
 */
package app.core.main.upload;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * The uploaded avatar's url: the one already in the slot, else the upload answer's "u".
 */
public class AvatarResultStep implements Function<JSONObject, ObservableSource<String>> {
    public final File file;
    public final String[] uploaded;

    public AvatarResultStep(File file, String[] uploaded) {
        this.file = file;
        this.uploaded = uploaded;
    }

    @Override
    public ObservableSource<String> apply(JSONObject response) throws Exception {
        // A url already in the slot wins; the response is read only when the slot is empty, and
        // optString gives null when u is missing.
        if (uploaded[0] == null) {
            uploaded[0] = response.optString("u", null);
        }
        if (uploaded[0] == null) {
            // Neither source gave a url, so the chain fails with an IOException naming the file.
            throw new IOException("no url for " + file.getName());
        }
        return Observable.just(uploaded[0]);
    }
}

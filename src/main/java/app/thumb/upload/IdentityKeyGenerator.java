/*
 * Hands the resume recorder the upload key itself as the record name, ignoring the file.
 */
package app.thumb.upload;

import com.qiniu.android.storage.KeyGenerator;

import java.io.File;

public class IdentityKeyGenerator implements KeyGenerator {

    public IdentityKeyGenerator(ThumbUploader uploader) {
    }

    @Override
    public String gen(String key, File file) {
        return key;
    }
}

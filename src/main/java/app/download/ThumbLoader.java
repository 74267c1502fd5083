/*
 * Fetches a group's thumbnail image on a thread that the constructor starts, unless a file for
 * group.subKey already exists. The download goes to a ".dm" file, which replaces the final file
 * only if BitmapFactory can read image bounds from it. Either way, run ends by posting message 100
 * with group to the listener's manager: arg 0 when the file exists and 1 when it does not.
 */
package app.download;

import android.content.Context;
import android.graphics.BitmapFactory;

import app.channel.DownloadUtils;
import app.download.model.FileUtil;
import app.util2.AppUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThumbLoader implements Runnable {
    public DownloadGroup group;
    public Thread thread;
    public DownloadCallback listener;

    public ThumbLoader(Context context, DownloadGroup group, DownloadCallback listener) {
        this.group = group;
        this.listener = listener;
        thread = new Thread(this, "thumbThread");
        thread.start();
    }

    @Override
    public void run() {
        boolean exists = true;
        File file = AppUtils.resolveFile(group.subKey);
        if (!file.exists()) {
            exists = false;
            InputStream inputStream;
            String keyUrl;
            // Both branches use groupKey as the URL; only when isZero(group.net) holds is it first
            // passed to validateUrl.
            if(DownloadUtils.isZero(group.net)){
                keyUrl = group.groupKey;
                DownloadUtils.validateUrl(keyUrl);
            }else{
                keyUrl = group.groupKey;
            }
            try {
                URL url = new URL(keyUrl.trim());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                // Allows 30 seconds to connect and 10 seconds of waiting on each read.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(10000);
                conn.connect();
                inputStream = conn.getInputStream();
                if (inputStream != null) {
                    BufferedOutputStream outputStream = null;
                    // download into a temporary file, kept only if it decodes as an image
                    File partFile = AppUtils.resolveFile(group.subKey + ".dm");
                    boolean copied = false;
                    try {
                        outputStream = new BufferedOutputStream(FileUtil.openOutputStream(partFile));
                        byte[] buffer = new byte[2048];
                        int len = 0;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        copied = true;
                    } catch (Exception e) {
                        // A failed copy deletes the partial file, and copied stays false, so no
                        // decode is tried.
                        partFile.delete();
                    } finally {
                        try {
                            if (outputStream != null) {
                                outputStream.flush();
                                outputStream.close();
                            }
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (copied) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // Decoding only the bounds reads the header without allocating pixels.
                        // BitmapFactory sets outWidth and outHeight to -1 when it cannot decode
                        // the file.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(partFile.getAbsolutePath(), options);
                        // A file that fails to decode, or that cannot be renamed onto the final
                        // path, is deleted, and exists stays false.
                        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1 || !partFile.renameTo(file)) {
                            partFile.delete();
                        } else {
                            exists = true;
                        }
                    }
                }
            } catch (Exception e) {
                // Network and URL errors are printed and leave exists false, so a failure message
                // is still posted.
                e.printStackTrace();
            }
        }
        if (exists) {
            ((ManagerCallbacks) this.listener).manager.postMessage(100, 0, group);
        } else {
        	((ManagerCallbacks)this.listener).manager.postMessage(100, 1, group);
        }
    }
}

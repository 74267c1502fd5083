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
    public DownloadGroup task;
    public Thread thread;
    public DownloadCallback listener;

    public ThumbLoader(Context context, DownloadGroup task, DownloadCallback listener) {
        this.task = task;
        this.listener = listener;
        thread = new Thread(this, "thumbThread");
        thread.start();
    }

    @Override
    public void run() {
        boolean exists = true;
        DownloadGroup task = this.task;
        File file = AppUtils.resolveFile(task.subKey);
        if (!file.exists()) {
            exists = false;
            InputStream inputStream;
            String keyUrl;
            if(DownloadUtils.isZero(task.net)){
                keyUrl = task.groupKey;
                DownloadUtils.validateUrl(keyUrl);
            }else{
                keyUrl = task.groupKey;
            }
            try {
                URL url = new URL(keyUrl.trim());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(10000);
                conn.connect();
                inputStream = conn.getInputStream();
                if (inputStream != null) {
                    BufferedOutputStream outputStream = null;
                    // download into a temporary file, kept only if it decodes as an image
                    File file2 = AppUtils.resolveFile(task.subKey + ".dm");
                    boolean copied = false;
                    try {
                        outputStream = new BufferedOutputStream(FileUtil.openOutputStream(file2));
                        byte[] buffer = new byte[2048];
                        int len = 0;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        copied = true;
                    } catch (Exception e) {
                        file2.delete();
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
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file2.getAbsolutePath(), options);
                        if (options.mCancel || options.outWidth == -1 || options.outHeight == -1 || !file2.renameTo(file)) {
                            file2.delete();
                        } else {
                            exists = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (exists) {
            ((ManagerCallbacks) this.listener).manager.postMessage(100, 0, task);
        } else {
        	((ManagerCallbacks)this.listener).manager.postMessage(100, 1, task);
        }
    }
}

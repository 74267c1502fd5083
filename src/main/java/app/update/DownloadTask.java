/*
 * Downloads a file over HTTP into info.path as an RxJava emission source, resuming from
 * info.realSize when it can. It first loops over requests to settle redirects and a rejected
 * range, then streams the body into a RandomAccessFile. It emits the same FileInfo after every
 * chunk and once more at the end. The status field moves from 1 (downloading) to 2 (finished) or 3
 * (error). realSize and fileSize stay on info so a later task can resume.
 */
package app.update;

import app.model.FileInfo;

import io.reactivex.ObservableEmitter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import app.subscribe.SubscribeAction;

public final class DownloadTask extends SubscribeAction<FileInfo> {
    public final FileInfo info;

    public DownloadTask(FileInfo fileInfo) {
        this.info = fileInfo;
    }

    @Override
    public void subscribe(ObservableEmitter<FileInfo> emitter) throws Exception {
        // 1: downloading
        info.status = 1;
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(info.url);
        // Resume from the bytes already stored: with realSize 1000 the header reads bytes=1000-
        // and a 206 answer carries only the rest.
        if (info.realSize > 0) {
            requestBuilder.header("Range", "bytes=" + info.realSize + "-");
        }
        int status = 0;
        okhttp3.Call call;
        Response response = null;
        retry:
        for (int redirectCount = 0; status != 200 && redirectCount < 3; ) {
            try {
                // a redirect or 416 answer is done with before the next request
                if (response != null) {
                    response.close();
                }
                call = client.newCall(requestBuilder.build());
                response = call.execute();
                if (emitter.isDisposed()) {
                    return;
                }
                switch (status = response.code()) {
                    // 416 means the stored offset lies past the server's file, so the partial file
                    // is deleted and the next request starts from zero.
                    case 416:
                        requestBuilder.removeHeader("Range");
                        info.fileSize = 0;
                        info.realSize = 0;
                        if (info.path != null) {
                            new File(info.path).delete();
                        }
                        break;
                    case 206:
                        // A partial answer is treated as success so the loop condition ends the
                        // attempts.
                        status = 200;
                        break;
                    default:
                        switch (status) {
                            case 301:
                            case 302:
                            case 303:
                            case 307:
                                ++redirectCount;
                                // Without a Location header the same url is requested again, still
                                // using up one attempt.
                                String location = response.header("Location", null);
                                if (location != null) {
                                    requestBuilder.url(location);
                                    if (status != 307) { // 307 keeps the original url
                                        info.url = location;
                                    }
                                }
                                break;
                            default:
                                // any other answer ends the attempts
                                break retry;
                        }
                }
            } catch (Exception e) {
                // a failed request counts as an attempt
                ++redirectCount;
            }
        }
        if (emitter.isDisposed()) return;
        if (status != 200) {
            if (response != null) {
                response.close();
            }
            // 3: error
            info.status = 3;
            emitter.onNext(info);
            return;
        }
        ResponseBody body = null;
        InputStream is = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(info.path, "rw");
            // A ranged request answered without Content-Range carries the whole file, so writing
            // restarts at offset 0 instead of appending.
            if (info.realSize > 0 && response.header("Content-Range", null) == null) {
                // 不支持断点续传
                info.realSize = 0;
            }
            if (info.realSize > 0) {
                raf.seek(info.realSize);
            }
            body = response.body();
            is = body.byteStream();
            // fileSize is kept from earlier runs and only taken from the body length while it is
            // still zero.
            if (info.fileSize == 0) {
                info.fileSize = body.contentLength();
            }
            byte[] buf = new byte[4096];
            // status is reused here for the byte count of each read.
            while ((status = is.read(buf, 0, buf.length)) != -1) {
                raf.write(buf, 0, status);
                info.realSize += status;
                if (!emitter.isDisposed()) {
                    emitter.onNext(info);
                }
            }
            // 2: finished
            info.status = 2;
        } catch (Exception e) {
            e.printStackTrace();
            info.status = 3;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            if (body != null) {
                body.close();
            }
            // The final emission carries status 2 or 3 and still reaches the subscriber after a
            // failed write.
            if (!emitter.isDisposed()) {
                emitter.onNext(info);
            }
        }
    }
}

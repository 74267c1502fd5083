package app.update;

import app.model.FileInfo;

import e.a.e_2;

import i.c0;
import i.e0;
import i.i0;
import i.j0;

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
    public void subscribe(e_2<FileInfo> emitter) throws Exception {
        e.a.n.e.b.c_2.a<FileInfo> createEmitter = (e.a.n.e.b.c_2.a<FileInfo>) emitter;
        // 1: downloading
        info.status = 1;
        c0 client = new c0();
        e0.a requestBuilder = new e0.a();
        requestBuilder.i(info.url);
        if (info.realSize > 0) {
            requestBuilder.d("Range", "bytes=" + info.realSize + "-");
        }
        int status = 0;
        i.e_2 call;
        i0 response = null;
        retry:
        for (int redirectCount = 0; status != 200 && redirectCount < 3; ) {
            try {
                call = client.a(requestBuilder.b());
                response = ((i.n0.g.e_2) call).T();
                if (createEmitter.a()) {
                    return;
                }
                switch (status = response.d_4) {
                    case 416:
                        requestBuilder.g("Range");
                        info.fileSize = 0;
                        info.realSize = 0;
                        if (info.path != null) {
                            new File(info.path).delete();
                        }
                        break;
                    case 206:
                        status = 200;
                        break;
                    default:
                        switch (status) {
                            case 301:
                            case 302:
                            case 303:
                            case 307:
                                ++redirectCount;
                                String location = response.S("Location", null);
                                if (location != null) {
                                    requestBuilder.i(location);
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
        if (createEmitter.a()) return;
        if (status != 200) {
            // 3: error
            info.status = 3;
            createEmitter.d(info);
            return;
        }
        j0 body = null;
        InputStream is = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(info.path, "rw");
            if (info.realSize > 0) {
                raf.seek(info.realSize);
            }
            body = response.g;
            is = body.V().Z();
            if (info.realSize > 0 && response.S("Content-Range", null) == null) {
                // 不支持断点续传
                info.realSize = 0;
            }
            if (info.fileSize == 0) {
                info.fileSize = body.T();
            }
            byte[] buf = new byte[4096];
            while ((status = is.read(buf, 0, buf.length)) != -1) {
                raf.write(buf, 0, status);
                info.realSize += status;
                if (!createEmitter.a()) {
                    createEmitter.d(info);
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
            if (!createEmitter.a()) {
                createEmitter.d(info);
            }
        }
    }
}

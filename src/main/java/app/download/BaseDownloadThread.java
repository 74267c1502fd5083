/*
 * Runs one download on its own thread. run() sets up the resume point and the digest, transfer()
 * checks storage and network and loops over attempts, fetch() sends one request and settles name
 * and size, and receive() streams the body to disk. DownloadFileWriter calls onWrite for every
 * chunk it writes, and updateProgress then advances position and digestState, so those two fields
 * follow the bytes on disk. download.state is polled through controlStatus() between steps, so the
 * app can stop, pause or cancel at any point. complete() turns the final status into a single
 * callback carrying the row values.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;

import com.brivanix.sdk.jni.DmMD5;

import app.channel.DownloadFileWriter;
import app.channel.DownloadUtils;
import app.core.Logger;
import app.util2.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.crypto.Cipher;

/**
 * Downloads one file: GET download.url into "<path>.dm", resumed with Range from the bytes a
 * previous run left there, renamed to path once complete. DownloadQueue starts it. The callback
 * hears scheduleTask first, updateTask with progress, and completeTask with the final status:
 * 0 done, 1 storage not mounted, 2 no space, 3 file error, 4/5/6 network or protocol error
 * (each tried 3 more times after 2 s), 7 paused, 10/11 waiting for a network / for Wi-Fi,
 * 12 stopped, 20 cancelled. DirDownloadThread replaces run() and updateProgress().
 */
public class BaseDownloadThread extends Thread implements DownloadFileWriter.WriteListener {
    static final String LOG_TAG = "DmDownloadThread";
    public Context context;
    public DownloadTask download;
    public DownloadCallback callback;

    /** Digest of the file so far; its state is saved with the progress so a resume continues it. */
    public DmMD5 digest;
    /**
     * Seeded from the row's md5State. After each chunk it holds the digest state; fetch restores
     * the digest from it on a resumed request, and complete stores it when a run fails.
     */
    public byte[] digestState;
    /** Bytes of the file in "<path>.dm"; download.currentBytes shows it to the others. */
    public long position;
    /** Bytes received in this run, for the traffic counters. */
    public long received;
    public long startTime;
    /**
     * lastProgressTime and lastPercent throttle the stores in updateProgress; startTime feeds the
     * elapse value.
     */
    public long lastProgressTime;
    public int lastPercent;
    /** The destination was made unique once in this run (fresh downloads only). */
    public boolean named;

    public BaseDownloadThread(Context context, DownloadTask download, DownloadCallback callback) {
        this.context = context;
        this.download = download;
        this.callback = callback;
    }

    @Override
    public void run() {
        setName(LOG_TAG);
        callback.scheduleTask(download);
        download.sendStatusBroadcast(0);
        // 10 is Android's background thread priority, so the transfer yields to the UI thread.
        android.os.Process.setThreadPriority(10);
        startTime = System.currentTimeMillis();
        lastProgressTime = startTime;
        digest = new DmMD5();
        // Both come from the row, so a new thread for a paused download picks up where the last
        // run stopped.
        digestState = download.md5State;
        position = download.currentBytes;
        int status;
        try {
            status = transfer();
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.toString());
            // An unexpected exception still reports a pending stop, pause or cancel first;
            // otherwise it ends as status 6.
            status = controlStatus() >= 0 ? controlStatus() : 6;
        } finally {
            // Cleared on every path, so the finished run no longer leaves its response on the
            // task.
            download.response = null;
        }
        Logger.info(LOG_TAG, "download " + download.id + " ends with " + status);
        complete(status);

        // Traffic is counted for failed and paused runs too, using only the bytes received in this
        // run.
        if (received > 0) {
            recordTraffic(received);
        }
        download.sendStatusBroadcast(1);
        // Cleared last, after the final callback and the end broadcast.
        download.running = false;
    }

    /**
     * Adds the bytes received to the traffic counter of the network the download used: Wi-Fi,
     * mobile or LAN.
     */
    public void recordTraffic(long bytes) {
        // Uses the same evaluateStatus that transfer checks for -1 and -2. Only the values 1, 2
        // and 3 pick a counter slot; any other value records nothing.
        int flag = download.evaluateStatus();
        if (flag == 1) {
            AppUtils.updateTrafficStats(context, 0, 0, 0, bytes, 0, 0);
        } else if (flag == 2) {
            AppUtils.updateTrafficStats(context, 0, bytes, 0, 0, 0, 0);
        } else if (flag == 3) {
            AppUtils.updateTrafficStats(context, 0, 0, 0, 0, 0, bytes);
        }
    }

    /**
     * The status the app asked for through download.state (5 stop → 12, 1 pause → 7, 4 cancel →
     * 20), or -1 when it asked for nothing.
     */
    public int controlStatus() {
        if (download.state == 5) {
            return 12;
        } else if (download.state == 1) {
            return 7;
        } else if (download.state == 4) {
            return 20;
        }
        return -1;
    }

    /**
     * Storage and network first, then up to 4 attempts while they fail with a status worth a
     * retry. A stop, pause or cancel from the app ends the run with its own status.
     */
    public int transfer() throws InterruptedException {
        // When the storage check fails, status 1 is returned before any request is made.
        if (!DownloadUtils.isNotOnMountedExternal(download.path)) {
            return 1;
        }
        int network = download.evaluateStatus();
        if (network == -1) {
            return 10;
        } else if (network == -2) {
            return 11;
        }
        int status = 5;
        // Attempts 0 to 3 mean one first try plus up to three retries, each after a 2 s sleep. For
        // example, four status-5 failures in a row sleep 6 s in total and then return 5, as long
        // as shouldRetry accepts 5.
        for (int attempt = 0; attempt <= 3; attempt++) {
            if (attempt > 0) {
                Logger.error(LOG_TAG, "retry download " + attempt);
                Thread.sleep(2000);
            }
            if (controlStatus() >= 0) {
                return controlStatus();
            }
            status = fetch();
            // A failure while the app asks for a stop is reported as that request, not as a
            // network error. A success (0) is kept even then.
            if (status != 0 && controlStatus() >= 0) {
                return controlStatus();
            }
            if (!DownloadUtils.shouldRetry(status)) {
                return status;
            }
        }
        return status;
    }

    /**
     * One request. Returns 0 once the whole file is in place under download.path.
     */
    public int fetch() {
        File partial = AppUtils.resolveFile(download.path + ".dm");
        // A local copy, so a request that fails leaves position untouched for the next attempt.
        long pos = position;
        // Without the bytes the row counts on disk the download starts over.
        if (pos <= 0 || partial.length() < pos) {
            pos = 0;
        }
        HttpRequest request = new HttpRequest();
        request.url = download.url;
        // Asks only for the bytes after pos. For example, pos 4000 sends "bytes=4000-".
        if (pos > 0) {
            request.setHeader("Range", "bytes=" + pos + "-");
        }
        if (download.isRestricted()) {
            request.setHeader("User-Agent", DownloadUtils.buildUserAgent());
        }
        HttpResponse response;
        try {
            // A connection failure gives 5 and a malformed url gives 6.
            response = new HttpClient(download.isRestricted(), 10000, 10000).execute(request);
        } catch (IOException ex) {
            Logger.error(LOG_TAG, "http execute error : " + ex);
            return 5;
        } catch (URISyntaxException ex) {
            return 6;
        }
        // Kept on the task while the body is read; run() clears it afterwards.
        download.response = response;
        try {
            Logger.info(LOG_TAG, "response status code = " + response.statusCode);
            // Every status of 300 and up, redirects included, maps to 5.
            if (response.statusCode >= 300) {
                return 5;
            }
            // A server that ignores Range sends the whole file again.
            if (pos > 0 && response.statusCode != 206) {
                pos = 0;
            }
            long length = -1;
            try {
                length = Long.parseLong(response.getHeader("Content-Length").trim());
            } catch (Exception ex) {
                // unknown length: read to the end of the stream
            }
            ContentValues values = new ContentValues();
            // The final name is chosen only for a from-scratch download, and only once per thread,
            // so a retry never renames again. When generateFileName returns a new path, both the
            // row and the .dm file follow it.
            if (pos == 0 && !named) {
                named = true;
                String path = DownloadUtils.generateFileName(context, download.url, download.path,
                        response.getHeader("Content-Disposition"), response.getHeader("Content-Location"),
                        response.getHeader("Content-Type"));
                if (!path.equals(download.path)) {
                    download.path = path;
                    values.put("path", path);
                    partial = AppUtils.resolveFile(path + ".dm");
                }
            }
            // The total is learned only once. For a 206 reply, Content-Length covers just the
            // rest, so pos 4000 with length 6000 gives 10000.
            if (download.totalBytes <= 0 && length >= 0) {
                download.totalBytes = pos + length;
                values.put("totalbytes", download.totalBytes);
            }
            if (values.size() > 0) {
                callback.updateTask(download, values, false);
            }
            // A fresh start restarts the digest. A resume restores the saved state, so the final
            // MD5 also covers the bytes from earlier runs.
            if (pos == 0) {
                digest.reset();
            } else {
                digest.init(digestState);
            }
            // Set only here, after an accepted response, so a refused request does not move the
            // resume point.
            position = pos;
            download.currentBytes = pos;
            return receive(response, partial, pos, length);
        } catch (DownloadUtils.DownloadException ex) {
            // A DownloadException raised in this block ends the attempt with the status code it
            // carries.
            return ex.code;
        } finally {
            // Closed on every path, including after a status of 300 and up or an exception.
            response.close();
        }
    }

    /**
     * Writes the body from pos on, then renames "<path>.dm" to path and keeps the file's MD5 in
     * download.md5.
     */
    public int receive(HttpResponse response, File partial, long pos, long length) {
        DownloadFileWriter writer;
        InputStream in;
        try {
            // This thread is the writer's WriteListener, so every chunk written reaches onWrite.
            // If the writer cannot be created, the result is 3.
            writer = new DownloadFileWriter(partial, 131072, pos, this, null);
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.toString());
            return 3;
        }
        try {
            in = response.openStream();
            if (download.hasEncryptionKeys()) {
                in = new DecryptingInputStream(in, download.encryptionKeys, download.totalBytes - pos, length,
                        Cipher.DECRYPT_MODE);
            }
        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.toString());
            closeQuietly(writer);
            return 4;
        }
        byte[] buffer = new byte[131072];
        try {
            // The app's stop, pause or cancel is checked before each read, so it takes effect
            // within one buffer of at most 131072 bytes.
            while (controlStatus() < 0) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException ex) {
                    Logger.error(LOG_TAG, ex.toString());
                    return 4;
                }
                if (n == -1) {
                    break;
                }
                writer.write(buffer, 0, n);
            }
            writer.close();
        } catch (IOException ex) {
            // a failed write or close: out of space, or the file itself
            Logger.error(LOG_TAG, ex.toString());
            // If less than 131072 bytes remain free for the target path, the failure is reported
            // as 2 (no space); otherwise it is 3.
            return DownloadUtils.getAvailableSpace(download.path) < 131072 ? 2 : 3;
        } finally {
            // Runs after a normal close as well; closeQuietly swallows the second close.
            closeQuietly(writer);
            AppUtils.closeQuietly(in);
        }
        // The loop also ends when the app asks for a stop, and that request wins over the length
        // check and the rename.
        if (controlStatus() >= 0) {
            return controlStatus();
        }
        // The stream ended before the announced length; an encrypted body announces its padded
        // cipher length, so its end is the plain size the row knows.
        if (length >= 0 && position < (download.hasEncryptionKeys() ? download.totalBytes : pos + length)) {
            return 4;
        }
        // Only a successful rename to the final path counts as done; if the rename fails, the
        // result is 3.
        if (!partial.renameTo(AppUtils.resolveFile(download.path))) {
            return 3;
        }
        // When DmMD5.loaded is false, the hex of an empty array is stored instead of a digest.
        download.md5 = DmMD5.toHex(DmMD5.loaded ? digest.digest() : new byte[0]);
        return 0;
    }

    /**
     * Swallows any exception from close, so it can run after a writer that is already closed.
     */
    public static void closeQuietly(DownloadFileWriter writer) {
        try {
            writer.close();
        } catch (Exception ex) {
            // already closed
        }
    }

    /**
     * Hands the final status and the row values to the callback; a cancelled download (20) loses
     * its row and files there.
     */
    public void complete(int status) {
        if (status == 20) {
            // No values are built: the callback gets null, and position and elapse are not
            // recorded.
            download.status = 20;
            callback.completeTask(download, 20, null);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("status", status);
        // The final byte count comes from position, which updateProgress advanced for every
        // written chunk.
        download.currentBytes = position;
        values.put("currentbytes", position);
        download.time = System.currentTimeMillis() - startTime;
        values.put("elapse", download.time);
        if (status == 0) {
            // A finished download stores an empty md5 state, so no digest state is kept after
            // completion.
            values.put("md5", new byte[0]);
        } else if (digestState != null) {
            // On any other status the state goes to both the task and the row, for the next run's
            // digest.init.
            download.md5State = digestState;
            values.put("md5", digestState);
        }
        download.status = status;
        callback.completeTask(download, status, values);
    }

    @Override
    public void onWrite(Object arg, byte[] buffer, int offset, int length) {
        updateProgress(arg, buffer, offset, length);
    }

    /**
     * Every written chunk: counts it, feeds the digest, and stores the progress when the percent
     * changes or 1.5 s passed since the last store.
     */
    public void updateProgress(Object state, byte[] data, int start, int len) {
        // Counts only bytes the writer has written, so position matches the length of the .dm
        // file.
        position += len;
        download.currentBytes = position;
        received += len;
        digestState = digest.update(data, start, len);
        long now = System.currentTimeMillis();
        int percent = 0;
        if (download.totalBytes > 0) {
            // For example, 2500 of 10000 gives 25, and reaching or passing the total gives 100.
            // With an unknown total the value stays 0, so only the 1.5 s timer triggers a store.
            percent = position >= download.totalBytes ? 100 : (int) (position * 100 / download.totalBytes);
        }
        // Saves progress at most once per percent step unless 1.5 s go by without a store.
        if (percent != lastPercent || now - lastProgressTime > 1500) {
            ContentValues values = new ContentValues();
            values.put("currentbytes", position);
            download.time = now - startTime;
            values.put("elapse", download.time);
            values.put("md5", digestState);
            callback.updateTask(download, values, true);
            lastPercent = percent;
            lastProgressTime = now;
        }
    }
}

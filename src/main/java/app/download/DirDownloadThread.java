/*
 * Receives a directory sent over HTTP as a stream of entries into a local folder, resuming from
 * the last saved entry and byte offset. run restores progress from the DownloadTask, picks or
 * creates the target folder, then loops over request attempts: sendRequest asks for the current
 * entry with a Range offset, checkResponseCode and parseUploaderVersion vet the reply, and
 * processEntries reads each entry header. Each entry then becomes a folder, an empty file, or a
 * body that writeFile streams into a .dm partial file and renames once complete. Errors travel as
 * DownloadException codes that run maps to retry, stop or finish, and updateStatus or
 * handleFailure writes the final state through the callback. The TaskState in task is shared by
 * all of these and by updateProgress, which adds each written chunk to the counters, the MD5 state
 * and periodic database updates.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brivanix.sdk.jni.DmMD5;

import app.channel.DownloadFileWriter;
import app.channel.DownloadUtils;
import app.core.AppContext;
import app.util2.AppUtils;
import app.core.Logger;
import app.provider.BatUris;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.json.JSONException;

public class DirDownloadThread extends BaseDownloadThread {

    /**
     * Mutable state of the run, shared by run, processEntries, writeFile, updateStatus,
     * handleFailure and updateProgress; its fileInfo is replaced by a new FileInfo each time an
     * entry finishes.
     */
    public TaskState task = new TaskState();
    static final String TAG = "DmDirDownloadThread";
    /**
     * Counts consecutive failed attempts: run retries codes 4, 5 and 6 up to 3 times, waiting
     * until retryTime, and processEntries sets it back to 0 after each completed entry.
     */
    public int retryCount = 0;
    /**
     * Wall-clock time in ms before which the next attempt must not start; set to now plus 2000
     * after a retryable failure.
     */
    public long retryTime = 0;

    /**
     * Progress of the whole run; currentBytes spans all entries while fileInfo covers only the
     * entry in progress.
     */
    public class TaskState {
        public String url;
        /**
         * Total bytes written across every entry, restored from the download and grown by
         * updateProgress.
         */
        public long currentBytes;
        /**
         * Final status code, taken from the DownloadException that ends the attempt loop and then
         * written out by updateStatus or handleFailure.
         */
        public int status;
        public FileInfo fileInfo;
        /**
         * Bytes received in this run, added to in updateProgress. After the run recordTraffic adds
         * them to the traffic counter of the network used.
         */
        public int receivedBytes = 0;
        /**
         * startTime feeds the elapse value; lastProgressTime limits how often updateProgress
         * writes to the database.
         */
        public long startTime = 0;
        public long lastProgressTime = 0;

        /**
         * Holds a DmMD5, typed as Object; run sets it before anything else and resets it in its
         * finally block.
         */
        public Object md5Digest;

        /**
         * Serialized digest state returned by each MD5 update and saved with progress, so a
         * resumed entry can rebuild its digest; null when the native MD5 code isn't loaded.
         */
        public byte[] md5Bytes;

        /**
         * Whole-task percent last written, compared in updateProgress to detect a change.
         */
        public int lastPercent = 0;// previous progress

    }

    /**
     * Entry being received: fileSeq is its position in the sender's stream and currentBytes the
     * bytes of it already in the .dm partial file, used as the Range offset on a resend.
     */
    public class FileInfo {
        public String fileName;
        public long totalBytes;
        public long currentBytes;
        public int fileSeq;
        public boolean isDirectory = false;
        /**
         * Open only while writeFile streams an entry body; it is closed and nulled once the entry
         * is complete, or in the finally of processEntries.
         */
        public DownloadFileWriter writer;
    }

    /**
     * Carries a numeric status with each failure, and run picks retry, stop or finish from
     * errorCode; code 0 means the directory ended normally. It extends Throwable, not Exception,
     * so run's outer catch never sees it and only the inner catch handles it.
     */
    public class DownloadException extends Throwable {

        public int errorCode = 0;

        public DownloadException(String msg, int errCode) {
            super(msg);
            errorCode = errCode;
        }

        @Override
        public String toString() {
            String s = super.toString();
            return s + ", errorCode :" + errorCode;
        }
    }

    public DirDownloadThread(Context context, DownloadTask task,
                             DownloadCallback cb) {
        super(context, task, cb);
    }

    /**
     * Runs one whole download: restores state, retries requests while processEntries streams
     * entries, then records the outcome. The finally block resets the digest, broadcasts status 1
     * and clears download.running even after handleFailure ran.
     */
    @Override
    public void run() {

        Thread t = Thread.currentThread();
        t.setName("DmDirDownloadThread");

        // 0. notify the callback that this download is scheduled now.
        callback.scheduleTask(download);
        // 1. set running flag
        download.sendStatusBroadcast(0);
        // 2. configure the thread
        android.os.Process.setThreadPriority(5);
        // 3. create a task state object
        try {
            DmMD5 md5 = new DmMD5();
            task.md5Digest = md5;
            // Status, byte count and digest state come from the stored download, so a paused or
            // failed task resumes where it stopped.
            task.status = download.status;
            task.currentBytes = download.currentBytes;
            task.md5Bytes = download.md5State;

            // A stored -1 is treated as no bytes received, so the folder logic below sees a fresh
            // start.
            if (task.currentBytes == -1) {
                task.currentBytes = 0;
            }
            task.startTime = System.currentTimeMillis();
            task.lastProgressTime = task.startTime;
            // 4.1 validate url
            String url = download.url;
            DownloadUtils.validateUrl(url);
            Logger.info(TAG, "request url = " + url);
            // 5.1 restore task info from parameter
            FileInfo fileInfo = new FileInfo();
            // The store keeps the sequence one below the entry in progress, since updateStatus and
            // saveProgress subtract 1; a stored fileSeqInt of 3 resumes with entry 4 and its saved
            // byte offset.
            fileInfo.fileSeq = download.fileSeqInt + 1;
            fileInfo.currentBytes = download.fileSeqCurrentBytes;
            Logger.info(TAG, "fileseq = " + fileInfo.fileSeq);
            Logger.info(TAG, "currentBytes = " + fileInfo.currentBytes);
            task.fileInfo = fileInfo;
            task.url = url;
            Logger.info(TAG, "task restored");
            // 6.2 change local name
            Logger.info(TAG, "localName = " + download.path);
            // A missing folder is created; an existing one is reused only when bytes were already
            // received, so a resumed task finds its .dm partial files.
            File dir = AppUtils.resolveFile(download.path);
            if (!dir.exists()) {
                dir.mkdirs();
                dir.setExecutable(true);
                dir.setWritable(true);
                dir.setReadable(true);
            } else {
                if (task.currentBytes == 0) {
                    // A fresh task whose folder already exists gets a numbered folder instead,
                    // e.g. recv/album becomes recv/album-1, and the new path is stored.
                    String uniqueName = uniqueFileName(download.path);
                    download.path = uniqueName;
                    Logger.info(TAG, "new local name = " + download.path);
                    AppUtils.resolveFile(download.path).mkdirs();
                    ContentValues values = new ContentValues();
                    values.put("path", download.path);
                    callback.updateTask(download, values, false);
                }
            }

            // 7. loop until the operation succeeds or we have retried too many
            // times
            while (true) {
                // 7.1 should retry ?
                if (retryCount > 0 && retryCount <= 3) {
                    // wait until the retry time has passed
                    long timeLeft = retryTime - System.currentTimeMillis();
                    // Attempts 1 to 3 poll in 50 ms steps until retryTime, and an interrupt is
                    // logged and starts the attempt at once; once retryCount passes 3 the loop
                    // ends with the status of the last failure.
                    if (timeLeft > 0) {
                        try {
                            Thread.sleep(50);
                            continue;
                        } catch (InterruptedException ex) {
                            Logger.info(TAG, ex.getMessage());
                        }
                    }
                } else if (retryCount > 3) {
                    // give up
                    break;
                }
                // Each attempt builds its own client and closes its response in the finally below.
                HttpClient c = new HttpClient(download.isRestricted(),
                        10000, 10000);
                HttpResponse response = null;

                try {
                    // 8. send file information
                    // connect and send request (fileSeq, fileName)
                    response = sendRequest(task.url, task.fileInfo, c);

                    // 9. parse response status code
                    // check response information
                    checkResponseCode(response);

                    parseUploaderVersion(response);
                    // Only version 2 is streamed, and processEntries leaves by throwing, so that
                    // path ends in the catch below. A reply with any other version ends the loop
                    // on the first attempt, while on a later attempt it counts as another try and
                    // loops again.
                    if (uploaderVersion == 2) {
                        // multi-file receive
                        processEntries(response);
                    } else if (retryCount++ != 0) {
                        continue;
                    } else {
                        break;
                    }

                } catch (DownloadException ex) {
                    Logger.error(TAG, ex.toString());
                    task.status = ex.errorCode;
                    // The app's control state overrides the exception code, and it is checked
                    // before the restriction check. Stop becomes 12, pause 7, cancel 20. A failure
                    // of a restricted task (any code but the normal end, 0) is reported and
                    // becomes 12.
                    if (download.state == 5) {
                        task.status = 12;
                    } else if (download.state == 1) {
                        task.status = 7;
                    } else if (download.state == 4) {
                        task.status = 20;
                    } else if (task.status != 0 && download.isRestricted()) {
                        AppContext.notifyAppError();
                        task.status = 12;
                    }

                    // Code 0 is the normal directory end from processEntries. Codes 6, 4 and 5,
                    // from request, header and stream failures, are retried after 2000 ms; every
                    // other code ends the loop.
                    if (task.status == 0) {
                        break;
                    } else if (task.status == 6
                            || task.status == 4
                            || task.status == 5) {
                        retryCount++;
                        // The fourth failure in a row gives up with the current status.
                        if (retryCount > 3) {
                            break;
                        } else {
                            Logger.error(TAG, "retry download " + retryCount);
                            // we shall try again later.
                            retryTime = System.currentTimeMillis()
                                    + 2000;
                            continue;
                        }
                    } else {
                        break;
                    }
                } finally {
                    // Closing here runs on every path out of the attempt, including continue and
                    // break.
                    if (response != null) {
                        response.close();
                    }
                }

                break;
            }

            // Stores the outcome of the loop, including the offset of a partially received entry,
            // so a later run can resume.
            updateStatus();
            Logger.info(TAG, "update database = " + task.status);

            // recordTraffic runs only when this run received bytes.
            if (task.receivedBytes != 0) {
                recordTraffic(task.receivedBytes);
            }

        } catch (Exception ex) {
            // Runtime exceptions, such as a non-numeric uploader_version, skip updateStatus and
            // report through handleFailure.
            handleFailure();
        } finally {
            try {
                if (task.md5Digest != null) {
                    ((DmMD5) task.md5Digest).reset();
                }
            } catch (Exception ex) {
                Logger.error("DirDownload", ex.toString());
            }

            download.sendStatusBroadcast(1);
            download.running = false;
        }

    }

    /**
     * Writes the final state through completeTask. Cancel (20) sends no values; otherwise status,
     * byte counts, entry position and digest state are stored. Success clears md5 with an empty
     * array, and any other status keeps the digest state for resuming.
     */
    public final void updateStatus() {
        if (task.status == 20) {
            download.status = 20;
            callback.completeTask(download, 20, null);

        } else {

            ContentValues values = new ContentValues();
            values.put("status", task.status);
            download.currentBytes = task.currentBytes;
            values.put("currentbytes", task.currentBytes);
            if (task.status == 0) {
                values.put("md5", new byte[0]);
            } else {

                download.md5State = task.md5Bytes;
                if (task.md5Bytes != null) {
                    values.put("md5", task.md5Bytes);
                }

            }
            // Stored one below the entry in progress, matching the +1 applied when run restores
            // it.
            download.fileSeqInt = task.fileInfo.fileSeq - 1;
            values.put("fileseq_int", download.fileSeqInt);

            download.fileSeqCurrentBytes = task.fileInfo.currentBytes;
            values.put("fileseq_currentbytes",
                    download.fileSeqCurrentBytes);
            download.status = task.status;
            callback.completeTask(download, download.status, values);
        }
    }

    /**
     * Reports a run ended by an exception other than DownloadException. Cancel stays 20, any other
     * nonzero status becomes 6, and 0 stays 0.
     */
    public final void handleFailure() {

        ContentValues values = new ContentValues();

        try {
            if (task.status == 20) {
                download.status = 20;
                callback.completeTask(download, 20, null);
                return;
            } else {

                if (task.status != 0) {
                    task.status = 6;
                }

                values.put("status", task.status);
                download.currentBytes = task.currentBytes;
                values.put("currentbytes", task.currentBytes);
                if (task.status == 0) {
                    values.put("md5", new byte[0]);
                } else {
                    download.md5State = task.md5Bytes;
                    if (task.md5Bytes != null) {
                        values.put("md5", task.md5Bytes);
                    }
                }
                // task.fileInfo is null if the failure came before run created it; the exception
                // is then swallowed, completeTask gets only the values put so far, and
                // download.status keeps its earlier value.
                download.fileSeqInt = task.fileInfo.fileSeq - 1;
                values.put("fileseq_int",
                        download.fileSeqInt);

                download.fileSeqCurrentBytes = task.fileInfo.currentBytes;
                values.put("fileseq_currentbytes",
                        download.fileSeqCurrentBytes);
                download.status = task.status;
            }
        } catch (Exception ex) {
            // report with whatever values were collected
        }
        callback.completeTask(download, download.status, values);
    }

    /**
     * Persists the position after each finished entry. fileSeq has already moved to the next
     * entry, so the stored value is the one just finished: after entry 7 it stores 7 and a resume
     * asks for 8.
     */
    public final void saveProgress() {
        ContentValues values = new ContentValues();
        values.put("fileseq_int", task.fileInfo.fileSeq - 1);

        values.put("fileseq_currentbytes",
                task.fileInfo.currentBytes);
        callback.updateTask(download, values, true);
    }

    /**
     * Asks the sender for the entry at fileInfo.fileSeq, declaring downloader version 2, and also
     * keeps the reply in download.response. IOException maps to code 5 and URISyntaxException to
     * code 6, and run retries both.
     */
    public final HttpResponse sendRequest(String url, FileInfo fileInfo,
                                      HttpClient c) throws DownloadException {
        HttpRequest request = new HttpRequest();
        request.url = url;
        Logger.info(TAG, "GET " + url);
        request.setHeader("fileseq", String.valueOf(fileInfo.fileSeq));
        request.setHeader("downloader_version",
                String.valueOf(2));
        // Resumes a partial entry from its saved offset; 5000 bytes gives Range: bytes=5000-.
        if (fileInfo.currentBytes > 0) {
            String range = "bytes=" + fileInfo.currentBytes + "-";
            request.setHeader("Range", range);
        }
        if (download.isRestricted()) {
            request.setHeader("User-Agent", DownloadUtils.buildUserAgent());
        }

        try {
            HttpResponse response = c.execute(request);
            download.response = response;
            Logger.info(TAG, "sendRequest() ok");
            return response;
        } catch (IOException ex) {
            Logger.error(TAG, "http execute error : " + ex);
            throw new DownloadException("error when send request",
                    5);
        } catch (URISyntaxException e) {
            throw new DownloadException("error when send request",
                    6);
        }
    }

    /**
     * Any status below 300 passes, including 1xx; 3xx and above throw code 5, which run retries.
     */
    public final void checkResponseCode(HttpResponse response)
            throws DownloadException {
        int statusCode = response.statusCode;
        Logger.info(TAG, "response status code = " + statusCode);
        if (statusCode < 300) {
            return;
        }

        throw new DownloadException("Response Status Code is " + statusCode,
                5);

    }

    /**
     * Set on each attempt by parseUploaderVersion; only 2 makes run call processEntries.
     */
    public int uploaderVersion = 1;

    /**
     * A missing uploader_version header means 1. Whitespace is stripped first, so " 2 " parses as
     * 2; a non-numeric value throws NumberFormatException, not DownloadException, and ends the run
     * through handleFailure.
     */
    public final void parseUploaderVersion(HttpResponse response)
            throws DownloadException {
        String version = response.getHeader("uploader_version");
        if (version == null) {
            uploaderVersion = 1;
        } else {
            uploaderVersion = Integer.parseInt(version.replaceAll("\\s", ""));
            Logger.info(TAG, "uploaderVersion = " + uploaderVersion);
        }
    }

    /**
     * Turns the app's control state into an exception: state 5 gives code 6, state 1 code 7 and
     * state 4 code 20, which run then overrides from the same state. Any other state lets writing
     * go on.
     */
    public final void checkControl() throws DownloadException {
        if (download.state == 5) {
            throw new DownloadException("Stop by App", 6);
        } else if (download.state == 1) {
            throw new DownloadException("Pause by App", 7);
        } else if (download.state == 4) {
            throw new DownloadException("Cancel by App", 20);
        }
    }

    /**
     * Returns filename unchanged if nothing exists there, else adds -1, -2 and so on before the
     * extension until the name is free, e.g. recv/a.jpg becomes recv/a-1.jpg, then recv/a-2.jpg.
     * The path must contain a '/', since substring(-1) would throw.
     */
    public final String uniqueFileName(String filename) {
        File file = AppUtils.resolveFile(filename);
        if (!file.exists()) {
            return filename;
        }

        int slIndex = filename.lastIndexOf("/");
        // namePart keeps its leading '/', so pathPart + namePart rebuilds the path without the
        // extension.
        String namePart = filename.substring(slIndex);
        String pathPart = filename.substring(0, slIndex);

        // get extension
        String extension = null;
        int pointIndex = namePart.lastIndexOf(".");
        // An index above 0 means a dot after the leading slash. A name with no dot gets an empty
        // extension and the number at the end, e.g. dir-1.
        if (pointIndex > 0) {
            extension = namePart.substring(pointIndex);
            namePart = namePart.substring(0, pointIndex);
            filename = pathPart + namePart;
        } else {
            extension = "";
        }

        String finalName = null;
        int counter = 1;
        while (true) {

            finalName = filename + "-" + counter + extension;
            file = AppUtils.resolveFile(finalName);
            if (!file.exists()) {
                return finalName;
            }
            counter++;
        }

    }

    /**
     * Reads the entry stream until it ends and leaves only by throwing: code 0 at the directory
     * end, or a failure code. Each entry is a header, then a body for a nonempty file; after each
     * finished entry the position advances and saveProgress stores it, so a retry asks for the
     * next unfinished entry.
     */
    public final void processEntries(HttpResponse response) throws DownloadException {
        InputStream is = null;
        try {
            is = response.openStream();
        } catch (IllegalStateException ex) {
            Logger.info(TAG, ex.getMessage());
            throw new DownloadException("error when getContent()",
                    4);
        } catch (IOException ex) {
            Logger.info(TAG, ex.getMessage());
            throw new DownloadException("error when getContent()",
                    4);
        }

        // An unreadable header, from I/O or bad JSON, ends the attempt with code 6, so run retries
        // from the saved entry.
        while (true) {
            DirFileHeader fileHeader = new DirFileHeader();
            try {
                fileHeader.readFrom(is);
            } catch (IOException e1) {
                throw new DownloadException("Directory End",
                        6);
            } catch (JSONException e) {
                throw new DownloadException("Directory End",
                        6);
            }
            // The end marker closes the stream and reports success as code 0.
            if (fileHeader.dirEnd) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.info(TAG, e.getMessage());
                }
                throw new DownloadException("Directory End",
                        0);
            }
            // restore partial file information
            if (task.fileInfo.fileSeq == fileHeader.fileSeq
                    && task.fileInfo.currentBytes != 0) {
                // matched partial file
                if (task.md5Digest != null) {
                    // For the same entry with bytes already on disk, the digest is rebuilt from
                    // the saved state so the final MD5 covers the whole file.
                    if (DmMD5.loaded) {
                        ((DmMD5) task.md5Digest).init(task.md5Bytes);
                    }
                }
            } else {
                // Any other entry starts from zero with a fresh digest.
                task.fileInfo.currentBytes = 0;
                if (task.md5Digest != null) {
                    ((DmMD5) task.md5Digest).reset();
                }
            }
            String fileName = fileHeader.fileName;
            // A header without a name fails with code 3, which run doesn't retry.
            if (fileName == null) {
                throw new DownloadException("Directory End",
                        3);
            }
            task.fileInfo.fileName = fileName;
            task.fileInfo.totalBytes = fileHeader.fileLength;
            task.fileInfo.fileSeq = fileHeader.fileSeq;
            task.fileInfo.isDirectory = fileHeader.isDir;

            // Drops the first path component of the sender's name, e.g. album/2020/a.jpg becomes
            // 2020/a.jpg under download.path; a name with no '/' is kept whole, since indexOf
            // gives -1.
            int slIndex = fileName.indexOf("/");
            String truncFileName = task.fileInfo.fileName.substring(slIndex + 1);

            // 12.2 change filename
            String finalFileName = uniqueFileName(download.path
                    + File.separator + truncFileName);
            // Rejects with code 3 a name that, once resolved, lies outside the download folder,
            // e.g. one built with ../ parts.
            if (!isInsideDir(AppUtils.resolveFile(download.path),
                    AppUtils.resolveFile(finalFileName))) {
                throw new DownloadException("invalid file name : " + fileName,
                        3);
            }
            // The body is written to this .dm file and renamed to the final name only when
            // complete.
            String partialFileName = finalFileName + ".dm";
            Logger.info(TAG, "file name : " + finalFileName);

            // A folder entry has no body: create it, move to the next sequence and save.
            if (task.fileInfo.isDirectory) {
                File dirF = AppUtils.resolveFile(finalFileName);
                dirF.mkdirs();
                FileInfo fileInfo = new FileInfo();
                fileInfo.currentBytes = 0;
                fileInfo.fileSeq = task.fileInfo.fileSeq + 1;
                task.fileInfo = fileInfo;
                saveProgress();
                continue;
            }

            // save json data if it exists
            if (!TextUtils.isEmpty(fileHeader.data)) {
                // Attached JSON is inserted as a row keyed by the id built from the download id
                // and entry sequence; writeFile later sets md5 on the row with that same id.
                ContentValues jsonValues = new ContentValues();

                long cid = BatUris.buildId(download.id, fileHeader.fileSeq);
                jsonValues.put("cid", cid);

                jsonValues.put("json", fileHeader.data);
                callback.insertValues(jsonValues, BatUris.contentUri);
            }

            File destFile = AppUtils.resolveFile(finalFileName);
            File srcFile = AppUtils.resolveFile(partialFileName);
            File parentFile = destFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            // An empty file needs nothing from the stream, so it is created or truncated at its
            // final name and the next entry follows.
            if (task.fileInfo.totalBytes == 0) {
                try {
                    new FileWriter(finalFileName).close(); // truncate to zero length
                } catch (IOException ex) {
                    Logger.info(TAG, ex.getMessage());
                }

                FileInfo fileInfo = new FileInfo();
                fileInfo.currentBytes = 0;
                fileInfo.fileSeq = task.fileInfo.fileSeq + 1;
                task.fileInfo = fileInfo;
                saveProgress();
                continue;
            }

            try {

                // The finally flushes and closes the writer even when writeFile throws, so bytes
                // already written stay in the .dm file for a resume from fileInfo.currentBytes.
                writeFile(srcFile, destFile, is, fileHeader);
            } finally {

                if (task.fileInfo.writer != null) {
                    try {
                        task.fileInfo.writer.flush();
                        task.fileInfo.writer.close();
                        task.fileInfo.writer = null;
                    } catch (IOException ex) {
                    }
                }
            }
            // A completed entry restores the full retry budget for the entries after it.
            retryCount = 0;

            FileInfo fileInfo = new FileInfo();
            fileInfo.currentBytes = 0;
            fileInfo.fileSeq = task.fileInfo.fileSeq + 1;
            task.fileInfo = fileInfo;
            saveProgress();
        }

    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The separator is appended so
     * a sibling such as recv2 doesn't match recv; the folder itself counts as inside, and a path
     * that can't be resolved counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.equals(basePath)) {
                return true;
            }
            String prefix = basePath.endsWith(File.separator) ? basePath
                    : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Streams one entry body of the header's length from is into srcFile, appending after
     * task.fileInfo.currentBytes, then records its MD5 and renames it to destFile. Reads stop at
     * the entry's length, which leaves the stream at the next header.
     */
    public final void writeFile(File srcFile, File destFile, InputStream is,
                           DirFileHeader header) throws DownloadException {
        // 14. writing
        // 14.1 initialize file writer object
        try {
            // updateProgress casts its state argument to TaskState, the type of the task passed
            // here. An open failure is code 3.
            task.fileInfo.writer = new DownloadFileWriter(srcFile, 131072,
                    task.fileInfo.currentBytes, DirDownloadThread.this, task);
        } catch (FileNotFoundException ex) {
            Logger.info(TAG, ex.getMessage());
            throw new DownloadException(ex.toString(),
                    3);
        } catch (Exception e) {
            Logger.info(TAG, e.getMessage());
            throw new DownloadException(e.toString(),
                    3);
        }
        // 14.2 data transfer
        byte[] data = new byte[131072];
        // A resumed entry's bytes on disk count as received: the sender sends only the rest.
        long bytesReceived = task.fileInfo.currentBytes;
        int bytesRead = 0;

        while (true) {
            checkControl();
            int bytesToRead;
            // Caps each read at 131072 or the bytes left: with a total of 300000 and 262144
            // received, it reads 37856. A resumed entry that is already complete asks for 0 bytes,
            // read returns 0, and the entry finishes at once.
            if (131072 + bytesReceived < task.fileInfo.totalBytes) {
                bytesToRead = 131072;
            } else {
                bytesToRead = (int) (task.fileInfo.totalBytes
                        - bytesReceived);
            }

            try {
                bytesRead = is.read(data, 0, bytesToRead);
            } catch (Exception ex) {
                Logger.info(TAG, ex.getMessage());
                throw new DownloadException(ex.toString(),
                        4);
            }

            // The stream ended before the entry's length, giving code 4, which is retried from the
            // saved offset.
            if (bytesRead == -1) {
                // unexpected end of stream
                throw new DownloadException(
                        "end error when read data from network",
                        4);
            }
            bytesReceived += bytesRead;
            try {
                task.fileInfo.writer.write(data, 0, bytesRead);
            } catch (IOException ex) {
                Logger.info(TAG, ex.getMessage());
                // A write failure with under 131072 bytes free is reported as code 2, any other as
                // code 3.
                if (DownloadUtils.getAvailableSpace(download.path) < 131072) {
                    throw new DownloadException(
                            "insufficient space while writing destination file",
                            2);
                } else {
                    throw new DownloadException(ex.toString(),
                            3);
                }
            }
            // The entry is complete: close the writer and store its MD5 in hex on the entry's row,
            // an empty digest if the native code isn't loaded. When the header has a nonzero pid,
            // the hash also goes to checkHashCode with the pid-based id and the device.
            if (bytesReceived >= task.fileInfo.totalBytes) {
                try {
                    task.fileInfo.writer.flush();
                    task.fileInfo.writer.close();
                    task.fileInfo.writer = null;
                    if (task.md5Digest != null) {
                        String md5 = DmMD5
                                .toHex(DmMD5.loaded ? ((DmMD5) task.md5Digest).digest() : new byte[0]);
                        ContentValues md5Values = new ContentValues();
                        md5Values.put("md5", md5);
                        Uri md5Uri = android.content.ContentUris
                                .withAppendedId(
                                        BatUris.contentUri,
                                        BatUris.buildId(download.id,
                                                task.fileInfo.fileSeq));
                        callback.updateValues(md5Values, md5Uri);

                        if (header.pid != 0) {
                            callback.checkHashCode(
                                    new app.channel.FileHash(
                                            BatUris.buildId(header.pid,
                                                    header.fileSeq), md5),
                                    download.device);
                        }
                    } else {
                        // Without a digest object the row gets the text ERROR in place of a hash.
                        ContentValues md5Values = new ContentValues();
                        md5Values.put("md5", "ERROR");
                        Uri md5Uri = android.content.ContentUris
                                .withAppendedId(
                                        BatUris.contentUri,
                                        BatUris.buildId(download.id,
                                                task.fileInfo.fileSeq));
                        callback.updateValues(md5Values, md5Uri);

                        if (header.pid != 0) {
                            callback.checkHashCode(
                                    new app.channel.FileHash(BatUris.buildId(header.pid,
                                            header.fileSeq), "ERROR"),
                                    download.device);
                        }
                    }
                } catch (IOException ex) {
                    Logger.info(TAG, ex.getMessage());
                }
                // The .dm file takes the final name; a nonzero modifiedTime from the header is
                // applied and any failure ignored.
                srcFile.renameTo(destFile);
                if (header.modifiedTime != 0) {
                    try {
                        destFile.setLastModified(header.modifiedTime);
                    } catch (Throwable e) {

                    }
                }
                break;
            }

            // Checked again after each chunk, so pause, stop or cancel takes effect between reads.
            checkControl();
        }
    }

    /**
     * Adds each written chunk to the entry count, the whole-task count and receivedBytes, updates
     * the MD5 state, and writes progress with status 9 when the percent changes or the other tests
     * pass. Everything after receivedBytes is skipped when there is no digest object.
     */
    @Override
    public void updateProgress(Object state, byte[] data, int start, int len) {
        TaskState taskState = (TaskState) state;
        taskState.fileInfo.currentBytes = taskState.fileInfo.currentBytes + len;
        taskState.currentBytes = taskState.currentBytes + len;
        download.currentBytes = taskState.currentBytes;

        // 4.3 log to database regularly

        // 4.3.1 update md5 digest
        taskState.receivedBytes += len;
        if (taskState.md5Digest != null) {
            DmMD5 md5 = (DmMD5) taskState.md5Digest;
            if (DmMD5.loaded) {
                taskState.md5Bytes = md5.update(data, start, len);
            } else {
                taskState.md5Bytes = null;
            }
            long currentTime = System.currentTimeMillis();
            // 4.3.2 update database
            long totalBytes = download.totalBytes;
            long progressBytes = task.currentBytes;
            int newPercent = 0;
            // Percent of download.totalBytes: 250 of 1000 bytes gives 25. An unknown or zero
            // total, or no progress, gives 0, and reaching the total gives 100.
            if (totalBytes > 0 && progressBytes > 0) {
                if (progressBytes >= totalBytes) {
                    newPercent = 100;
                } else {
                    newPercent = (int) ((progressBytes * 100) / totalBytes);
                }
            }
            // A progressBytes of 0 never passes the 1500 ms time test.
            if (newPercent != task.lastPercent
                    || progressBytes - 0 > 4096
                    || (0 != progressBytes && // progressBytes == 0 ? no
                    // notification
                    (currentTime - task.lastProgressTime) > 1500)) {

                ContentValues values = new ContentValues();
                values.put("currentbytes", task.currentBytes);
                download.time = (System.currentTimeMillis() - task.startTime);
                values.put("elapse", download.time);
                values.put("fileseq_currentbytes",
                        task.fileInfo.currentBytes);
                values.put("status", 9);
                // The digest state is saved with each write so a later run can resume this entry's
                // MD5.
                values.put("md5", task.md5Bytes);

                callback.updateTask(download, values, true);

                task.lastPercent = newPercent;
                task.lastProgressTime = currentTime;
            }
        }
    }
}

/*
 * Holds one download row read from a database cursor, plus the live state that a download thread
 * works with. The queue identifies tasks by id through equals and hashCode. pause and cancel set a
 * state code and close any open response under the task's lock. evaluateStatus maps the task's net
 * and device and the current network type to a code, and sendStatusBroadcast reports the task in a
 * broadcast intent.
 */
package app.download;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.channel.DownloadUtils;
import app.download.model.TransferActions;
import app.download.model.DownloadColumns;
import app.download.model.DownloadInfo;
import app.download.model.EncryptionKeys;
import app.download.model.TransferManager;

import app.core.AppContext;

/**
 * 下载任务信息
 */
public class DownloadTask extends DownloadInfo {
    public Context context;
    public String key;
    public Uri uri;
    public int mode; //为1时跳过等待队列直接开始
    public int thumbFlag; //标志位
    public long time;
    public EncryptionKeys encryptionKeys;
    public DownloadTask(Context context, Cursor c, DownloadColumns downloadColumns) {
        super(c, downloadColumns);
        this.context = context;
        mode = c.getInt(downloadColumns.priorityColumn);
        thumbFlag = c.getInt(downloadColumns.thumbFlagColumn);
        time = c.getLong(downloadColumns.elapseColumn);
        createTime = c.getLong(downloadColumns.createTimeColumn);
        fromUid = c.getString(downloadColumns.userIdColumn);
        key = c.getString(downloadColumns.keyColumn);
        md5State = c.getBlob(downloadColumns.md5Column);
        fileSeqCurrentBytes = c.getLong(downloadColumns.fileSeqCurrentBytesColumn);
        // The task's own URI is the download URI with the id appended, so id 42 ends in /42.
        uri = ContentUris.withAppendedId(TransferManager.downloadUri,id);
        String secKey = c.getString(downloadColumns.secKeyColumn);
        // A null or empty key leaves encryptionKeys null, which hasEncryptionKeys reports.
        if(!TextUtils.isEmpty(secKey)) {
            this.encryptionKeys = new EncryptionKeys(secKey);
        }
        etag = c.getString(downloadColumns.etagColumn);
    }
    public long createTime;
    public int state = 0;
    /**
     * Field initializers such as state 0 and fileSeqCurrentBytes 0 run after the superclass
     * constructor but before this constructor's body, so the cursor values assigned there are
     * kept.
     */
    public long fileSeqCurrentBytes = 0L;
    public String fromUid;
    public byte[] md5State;
    /**
     * pause and cancel close it under the task's lock, and startTask clears it before a new thread
     * runs.
     */
    public HttpResponse response;
    public String md5;
    public String etag;
    /**
     * startTask sets it and skips any task for which it is already true; removeActive clears it.
     */
    public volatile boolean running = false;

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o == null) {
            return false;
        } else if(DownloadTask.class != o.getClass()) {
            return false;
        } else {
            DownloadTask task = (DownloadTask)o;
            // Only the id counts, so two tasks built from the same row are equal.
            return this.id == task.id;
        }
    }

    /**
     * Returns 1 when the task can proceed. When DownloadUtils.isZero(net) holds, a task with a
     * device gives -3, and one without a device gives 3 unless the network type is 1. net 1 gives
     * 1 on type 1 and -2 otherwise, also with no network. Any other net gives 2 with a network and
     * -1 without.
     */
    public int evaluateStatus() {
        int result = 1;
        int needConn = this.net;
        String device = this.device;
        Context c = this.context;
        if(DownloadUtils.isZero(needConn)) {
            if(device != null) {
                AppContext.get();
                result = -3;
            } else {
                Integer networkType = DownloadUtils.getNetworkType(c);
                if(networkType == null || networkType.intValue() != 1) {
                    result = 3;
                }
            }
        } else {
            Integer networkType = DownloadUtils.getNetworkType(c);
            if(networkType == null) {
                if(needConn != 1) {
                    return -1;
                }
            } else {
                if(needConn != 1) {
                    return 2;
                }
                if(networkType.intValue() == 1) {
                    AppContext.get();
                    return result;
                }
            }
            result = -2;
        }

        return result;
    }

    /**
     * State 4 marks a pause. Closing a socket-backed response makes a read blocked on it fail,
     * while close leaves a connection-backed response untouched.
     */
    public void pause() {
        synchronized(this) {
            this.state = 4;
            if(this.response != null) {
                this.response.close();
            }

        }
    }

    public boolean hasEncryptionKeys() {
        return this.encryptionKeys != null;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id; id 5 gives 36.
        int result = 31 + (int)(this.id ^ this.id >>> 32);
        return result;
    }

    public boolean isRestricted() {
       return DownloadUtils.isZero(this.net);
    }

    /**
     * type is 0 when restricted, 1 for cloud 1 and 2 otherwise. Thumbnails are added only for
     * unrestricted tasks, and time, path and md5 only when flag is 1 and status is 0.
     */
    public void sendStatusBroadcast(int flag) {
        Intent intent = new Intent();
        intent.setAction(TransferActions.downloadAction);
        intent.putExtra("id", this.id);
        intent.putExtra("flag", flag);
        intent.putExtra("device", this.device);
        intent.putExtra("status", this.status);
        intent.putExtra("category", this.category);
        intent.putExtra("title", this.title);
        intent.putExtra("url", this.url);
        intent.putExtra("create_time", this.createTime);
        intent.putExtra("from_uid", this.fromUid);

        intent.putExtra("cloud_flag", this.cloud);
        if(this.isRestricted()) {
            intent.putExtra("type", 0);
        } else if(this.cloud == 1) {
            intent.putExtra("type", 1);
        } else {
            intent.putExtra("type", 2);
        }

        if(!this.isRestricted()) {
            if(this.thumbCache != null) {
                intent.putExtra("thumb", this.thumbCache);
            }

            if (this.thumb != null) {
                intent.putExtra("thumb_url", this.thumb);
            }
        }

        if(flag == 1 && this.status == 0) {
            intent.putExtra("time", this.time);
            intent.putExtra("path", this.path);
            intent.putExtra("md5", this.md5);
        }

        if(this.apkInfo != null) {
            intent.putExtra("apk_info", this.apkInfo);
        }

        this.context.sendBroadcast(intent);
    }

    /**
     * Same as pause, but with state 5.
     */
    public void cancel() {
        synchronized(this) {
            this.state = 5;
            if(this.response != null) {
                this.response.close();
            }

        }
    }

}

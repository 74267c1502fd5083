/*
 * Holds one upload transfer record. It is built empty or from a database cursor row, written back
 * through toContentValues, and compared by row id alone. The cursor constructor reads named
 * columns and throws IllegalArgumentException for any missing column, because it uses
 * getColumnIndexOrThrow. MsgUploadTask and UploadProgressUpdater read status, currentBytes, url
 * and expireTime from it.
 */
package app.thumb.upload;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.download.model.DownloadEntry;
import app.download.model.FileUtil;
import app.download.model.TransferManager;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferItem {
    public String apkInfo;
    public TokenResponse tokenResponse;
    public String category;
    public String excCat;
    public long expireTime;
    public String title;
    public String userId;
    public String thumbUrl;
    public String fileName;
    public int priority;
    public long albumId;
    public String fileSeq;
    public String url;
    public String path;
    public SecretKeySpec secretKey;
    public String secretKeyName;
    /**
     * Stored as a double and copied unchanged into a request's progress by UploadProgressUpdater.
     */
    public double currentBytes;
    public long totalBytes;
    public String md5;
    public long rowId;
    public long createTime;
    public int netType = 0;
    public int status = 8;
    public String packageName;
    public DownloadEntry.ResultCallback sourceInfo;
    public boolean resumable = false;
    /**
     * Volatile, so a flag set on one thread is seen on another without locking.
     */
    public volatile boolean paused = false;
    public volatile boolean cancelled = false;
    public boolean finished = false;
    public Uri contentUri;

    /**
     * Restates the field defaults: rowId -1, albumId 0, net 0, status 8 and all flags false.
     */
    public TransferItem() {
        this.resumable = false;
        this.rowId = -1;
        this.paused = false;
        this.albumId = 0;
        this.netType = 0;
        this.status = 8;
        this.cancelled = false;
    }

    /**
     * True only for image, video, audio and app; a null category gives false.
     */
    public boolean isMediaCategory() {
        return "image".equals(this.category) || "video".equals(this.category) || "audio".equals(this.category) || "app".equals(this.category);
    }

    /**
     * Only apkInfo and packageName are assigned here; packageName comes from
     * FileUtil.extractBraceContent.
     */
    public void setApkInfo(String apkInfo) {
        this.apkInfo = apkInfo;
        this.packageName = FileUtil.extractBraceContent(apkInfo);
        FileUtil.extractParenInt(apkInfo);

        if (FileUtil.isApkPath(apkInfo)) {
            int start = apkInfo.indexOf("[");
            int end = apkInfo.indexOf("]");
            // Guards the substring against a missing bracket or a "]" that comes before "[".
            if (start >= 0 && end >= 0 && start <= end) {
                apkInfo.substring(start + 1, end);
            }
        }
    }

    /**
     * direction is always 3, and userId goes into both userid and device. apkinfo, userid, name,
     * md5 and bat_cat are written only when set. logkey is the current time in milliseconds, so it
     * differs on each call. rowId, createTime and priority are not written.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("fileseq_int", this.fileSeq);
        values.put("direction", 3);
        values.put("category", this.category);
        values.put("currentbytes", this.currentBytes);
        values.put("totalbytes", this.totalBytes);
        values.put("path", this.path);
        values.put("title", this.title);
        values.put("url", this.url);
        values.put("net", this.netType);
        if (!TextUtils.isEmpty(this.apkInfo)) {
            values.put("apkinfo", this.apkInfo);
        }
        String deviceUid = this.userId;
        if (deviceUid != null) {
            values.put("userid", deviceUid);
            values.put("device", deviceUid);
        }
        values.put("status", Integer.valueOf(this.status));
        values.put("logkey", "" + System.currentTimeMillis());
        String name = this.fileName;
        if (name != null) {
            values.put("name", name);
        }
        values.put("advert", Long.valueOf(this.albumId));
        TokenResponse entry = this.tokenResponse;
        if (entry != null) {
            values.put("bat_cat", entry.rawJson);
        }
        values.put("exc_cat", this.excCat);
        String md5 = this.md5;
        if (md5 != null) {
            values.put("md5", md5);
        }
        return values;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || TransferItem.class != obj.getClass() || this.rowId != ((TransferItem) obj).rowId) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        long j = this.rowId;
        return 31 + ((int) (j ^ (j >>> 32)));
    }

    /**
     * Resets the defaults first, so anything not read from the row keeps them.
     */
    public TransferItem(Cursor cursor) {
        this.resumable = false;
        this.rowId = -1L;
        this.paused = false;
        this.albumId = 0L;
        this.netType = 0;
        this.status = 8;
        this.cancelled = false;
        this.fileSeq = cursor.getString(cursor.getColumnIndexOrThrow("fileseq_int"));
        this.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        this.category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
        this.currentBytes = cursor.getDouble(cursor.getColumnIndexOrThrow("currentbytes"));
        this.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("createtime"));
        this.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        this.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        this.userId = cursor.getString(cursor.getColumnIndexOrThrow("userid"));
        this.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        this.totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("totalbytes"));
        this.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        // For example, rowId 7 gives cloudUploadUri with "/7" appended.
        this.contentUri = ContentUris.withAppendedId(TransferManager.cloudUploadUri, this.rowId);
        this.md5 = cursor.getString(cursor.getColumnIndexOrThrow("md5"));
        // The value is not kept, but the row must still have a _key column or this throws.
        cursor.getString(cursor.getColumnIndexOrThrow("_key"));
        this.netType = cursor.getInt(cursor.getColumnIndexOrThrow("net"));
        this.priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
        this.albumId = cursor.getLong(cursor.getColumnIndexOrThrow("advert"));
        setApkInfo(cursor.getString(cursor.getColumnIndexOrThrow("apkinfo")));
        String json = cursor.getString(cursor.getColumnIndexOrThrow("bat_cat"));
        // Malformed JSON is logged and leaves tokenResponse null.
        if (!TextUtils.isEmpty(json)) {
            try {
                this.tokenResponse = new TokenResponse(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.excCat = cursor.getString(cursor.getColumnIndexOrThrow("exc_cat"));
    }
}

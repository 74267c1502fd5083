/*
 * Holds the in-memory state of one download row and manages its files on disk. The cursor
 * constructor fills the fields from a row using indexes from DownloadColumns.fromCursor, and
 * updateFromValues applies later ContentValues changes under the same column names. The cleanup
 * methods remove the partial file (path plus .dm) and the final file, and directory downloads go
 * through trashFiles and deleteRecursively.
 */
package app.download.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;

import app.core.Logger;
import app.util2.AppUtils;

public class DownloadInfo
{
    public String category;
    public String apkInfo;
    public int id;
    public String path;
    public long currentBytes;
    public long totalBytes;
    public int status;
    public int net;
    public int fileSeqInt;
    public int cloud;
    public int crew;
    public String url;
    public String thumb;
    public String title;
    public String thumbCache;
    public String device;
    public int isDir;
    public String excCat;

    public DownloadInfo()
    {
    }

    /**
     * The cursor must already be positioned on a row, and columns must have been built from a
     * cursor with the same layout.
     */
    public DownloadInfo(Cursor cursor, DownloadColumns columns)
    {
        this.id = cursor.getInt(columns.idColumn);
        this.status = cursor.getInt(columns.statusColumn);
        this.apkInfo = cursor.getString(columns.apkInfoColumn);
        this.path = cursor.getString(columns.pathColumn);
        this.totalBytes = cursor.getLong(columns.totalBytesColumn);
        this.currentBytes = cursor.getLong(columns.currentBytesColumn);
        this.thumbCache = cursor.getString(columns.thumbCacheColumn);
        this.fileSeqInt = cursor.getInt(columns.fileSeqIntColumn);
        this.net = cursor.getInt(columns.netColumn);
        cursor.getInt(columns.directionColumn);
        this.cloud = cursor.getInt(columns.cloudColumn);
        this.url = cursor.getString(columns.urlColumn);
        this.thumb = cursor.getString(columns.thumbColumn);
        this.title = cursor.getString(columns.titleColumn);
        this.category = cursor.getString(columns.categoryColumn);
        this.excCat = cursor.getString(columns.excCatColumn);
        this.isDir = cursor.getInt(columns.isDirColumn);
        this.device = cursor.getString(columns.deviceColumn);
        cursor.getString(columns.nameColumn);
        cursor.getString(columns.userIdColumn);
        cursor.getLong(columns.createTimeColumn);
        if (this.isDir != 0)
        {
            cursor.getString(columns.batCatColumn);
        }
        cursor.getInt(columns.batTotalColumn);
        this.crew = cursor.getInt(columns.crewColumn);
        cursor.getInt(columns.zapyaExtTypeColumn);
    }

    /**
     * Renames the target to its own path plus the current milliseconds, so /x/a at 123 ms becomes
     * /x/a123, and then deletes that renamed tree; a deletion that stops midway leaves nothing
     * under the original name.
     */
    public final void trashFiles(){
        File fileFromPath = AppUtils.resolveFile(this.path);
        File tmpFile = AppUtils.resolveFile(fileFromPath.getAbsolutePath() + System.currentTimeMillis());
        // where the rename fails, the files are deleted under their own name
        if (!fileFromPath.renameTo(tmpFile)) {
            tmpFile = fileFromPath;
        }
        deleteRecursively(tmpFile);
    }

    /**
     * Depth-first: children are deleted before their folder. The first child that cannot be
     * deleted is logged and ends the walk with false, leaving the remaining entries in place. A
     * plain file or an empty folder goes straight to File.delete.
     */
    public boolean deleteRecursively(File file){
        if(file.isDirectory()) {
            File[] subFiles = file.listFiles();
            // an unreadable folder fails like a child that cannot be deleted
            if (subFiles == null) {
                return false;
            }
            for (File subFile : subFiles) {
                boolean success = deleteRecursively(subFile);
                if(success == false){
                    Logger.info("DmDownloadInfo", "delete error: " + subFile.getAbsolutePath());
                    return success;
                }
            }
        }
        return file.delete();
    }

    /**
     * Runs only when currentBytes is 0 or more. A single-file download deletes both the .dm
     * partial file and the final file, while a directory download is trashed as a whole tree.
     */
    public void cleanupFiles(){
        if(this.currentBytes >= 0L) {
            if (this.isDir == 0) {
                File partialFile = AppUtils.resolveFile(this.path + ".dm");
                partialFile.delete();
                File mainFile = AppUtils.resolveFile(this.path);
                mainFile.delete();
                return;
            }
            trashFiles();
        }
    }

    /**
     * Acts only when status is non-zero: the .dm partial file is removed, and for directory
     * downloads the whole tree at path is trashed as well.
     */
    public void cleanupTempFile(){
        if(this.status != 0){
            File partialFile = AppUtils.resolveFile(this.path + ".dm");
            partialFile.delete();
            if(this.isDir != 0) {
                trashFiles();
            }
        }
    }

    /**
     * Copies only the keys present in values and returns true if at least one was present, even
     * when a new value equals the old one. A key present with a null or unconvertible value makes
     * the getAs call return null, and unboxing that throws NullPointerException.
     */
    public boolean updateFromValues(ContentValues values){
        boolean changed = false;
        if(values.containsKey("currentbytes")){
            this.currentBytes = values.getAsLong("currentbytes");
            changed = true;
        }
        if(values.containsKey("status")){
            this.status = values.getAsInteger("status");
            changed = true;
        }
        if(values.containsKey("path")){
            this.path = values.getAsString("path");
            changed = true;
        }
        if(values.containsKey("thumbcache")){
            this.thumbCache = values.getAsString("thumbcache");
            changed = true;
        }
        if(values.containsKey("apkinfo")){
            this.apkInfo = values.getAsString("apkinfo");
            changed = true;
        }
        if(values.containsKey("totalbytes")){
            this.totalBytes = values.getAsLong("totalbytes");
            changed = true;
        }
        if(values.containsKey("fileseq_int")){
            this.fileSeqInt = values.getAsInteger("fileseq_int");
            changed = true;
        }
        if(values.containsKey("net")){
            this.net = values.getAsInteger("net");
            changed = true;
        }
        return changed;
    }
}

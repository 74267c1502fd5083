/*
 * Caches the column indexes of a download table cursor, so row readers such as the DownloadInfo
 * cursor constructor fetch values by index instead of resolving a name on every row. fromCursor
 * resolves all indexes once for one cursor, and the resulting object only fits cursors with the
 * same column layout.
 */
package app.download.model;

import android.database.Cursor;

public class DownloadColumns
{
    /**
     * Each field holds a cursor column index; getColumnIndex sets it to -1 when the cursor has no
     * column of that name.
     */
    public int idColumn;
    public int deviceColumn;
    public int urlColumn;
    public int thumbColumn;
    public int pathColumn;
    public int totalBytesColumn;
    public int statusColumn;
    public int createTimeColumn;
    public int categoryColumn;
    public int currentBytesColumn;
    public int directionColumn;
    public int md5Column;
    public int titleColumn;
    public int thumbCacheColumn;
    public int netColumn;
    public int keyColumn;
    public int elapseColumn;
    public int priorityColumn;
    public int thumbFlagColumn;
    public int nameColumn;
    public int apkInfoColumn;
    public int isDirColumn;
    public int batCatColumn;
    public int batTotalColumn;
    public int fileSeqIntColumn;
    public int excCatColumn;
    public int cloudColumn;
    public int userIdColumn;
    public int fileSeqCurrentBytesColumn;
    public int crewColumn;
    public int secKeyColumn;
    public int zapyaExtTypeColumn;
    public int etagColumn;

    /**
     * A null cursor yields an object whose indexes all stay at the int default of 0, so they point
     * at the first column instead of signalling absence with -1.
     */
    public static DownloadColumns fromCursor(Cursor cursor){
        DownloadColumns downloadColumns = new DownloadColumns();
        if(cursor != null){
            // These strings are the database column names; updateFromValues in DownloadInfo uses
            // the same names as ContentValues keys for the columns it updates.
            downloadColumns.idColumn = cursor.getColumnIndex("_id");
            downloadColumns.deviceColumn = cursor.getColumnIndex("device");
            downloadColumns.urlColumn = cursor.getColumnIndex("url");
            downloadColumns.thumbColumn = cursor.getColumnIndex("thumb");
            downloadColumns.pathColumn = cursor.getColumnIndex("path");
            downloadColumns.totalBytesColumn = cursor.getColumnIndex("totalbytes");
            downloadColumns.statusColumn = cursor.getColumnIndex("status");
            downloadColumns.createTimeColumn = cursor.getColumnIndex("createtime");
            downloadColumns.categoryColumn = cursor.getColumnIndex("category");
            downloadColumns.currentBytesColumn = cursor.getColumnIndex("currentbytes");
            downloadColumns.directionColumn = cursor.getColumnIndex("direction");
            downloadColumns.md5Column = cursor.getColumnIndex("md5");
            downloadColumns.titleColumn = cursor.getColumnIndex("title");
            downloadColumns.thumbCacheColumn = cursor.getColumnIndex("thumbcache");
            downloadColumns.netColumn = cursor.getColumnIndex("net");
            downloadColumns.keyColumn = cursor.getColumnIndex("_key");
            downloadColumns.elapseColumn = cursor.getColumnIndex("elapse");
            downloadColumns.priorityColumn = cursor.getColumnIndex("priority");
            downloadColumns.thumbFlagColumn = cursor.getColumnIndex("thumbflag");
            downloadColumns.nameColumn = cursor.getColumnIndex("name");
            downloadColumns.apkInfoColumn = cursor.getColumnIndex("apkinfo");
            downloadColumns.isDirColumn = cursor.getColumnIndex("isdir");
            downloadColumns.batCatColumn = cursor.getColumnIndex("bat_cat");
            downloadColumns.batTotalColumn = cursor.getColumnIndex("bat_total");
            downloadColumns.fileSeqIntColumn = cursor.getColumnIndex("fileseq_int");
            downloadColumns.excCatColumn = cursor.getColumnIndex("exc_cat");
            downloadColumns.cloudColumn = cursor.getColumnIndex("cloud");
            downloadColumns.userIdColumn = cursor.getColumnIndex("userid");
            downloadColumns.fileSeqCurrentBytesColumn = cursor.getColumnIndex("fileseq_currentbytes");
            cursor.getColumnIndex("imflag");
            cursor.getColumnIndex("rece_zid");
            cursor.getColumnIndex("owner_zid");
            downloadColumns.crewColumn = cursor.getColumnIndex("crew");
            downloadColumns.secKeyColumn = cursor.getColumnIndex("sec_key");
            downloadColumns.zapyaExtTypeColumn = cursor.getColumnIndex("zapya_ext_type");
            // Adding a column means adding both a field and a lookup with its exact database name,
            // since nothing derives one from the other.
            downloadColumns.etagColumn = cursor.getColumnIndex("etag");
        }
        return downloadColumns;
    }
}

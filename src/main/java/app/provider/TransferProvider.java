/*
 * Backs a content provider with one SQLite database and routes each call to a table by the URI's
 * first path segment. query, insert, update and delete find the table through tableOf. For a
 * <table>/<key> URI they add the key as a bound argument through selectionOf and argumentsOf,
 * which must be used together so that placeholders and arguments line up. Each write that changes
 * rows notifies the URI's observers, and query registers its cursor for that URI, so open lists
 * refresh. The traffic table is one counter row that update adds to instead of overwriting.
 */
package app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The transfer database behind content://<package>.transfer (TransferManager.init names the URIs):
 * download rows, cloud upload rows, the traffic counters and the batlog entries of directory
 * downloads. A URI is <table> or <table>/<key>; the key column is _id, or cid for batlog.
 */
public class TransferProvider extends ContentProvider {
    public static final String DATABASE = "transfer.db";
    public static final List<String> TABLES = Arrays.asList("download", "cloud_upload", "traffic", "batlog");
    public static final String[] TRAFFIC_COLUMNS = {"m_tx", "m_rx", "w_tx", "w_rx", "h_tx", "h_rx"};

    /**
     * Created in onCreate. The database file opens only on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public SQLiteOpenHelper helper;

    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 1 with an empty onUpgrade, so the schema in onCreate reaches only a database
            // created fresh.
            super(context, DATABASE, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT, device TEXT, url TEXT,"
                    + " thumb TEXT, path TEXT, totalbytes INTEGER DEFAULT 0, status INTEGER DEFAULT 0,"
                    + " createtime INTEGER, category TEXT, currentbytes INTEGER DEFAULT 0, direction INTEGER DEFAULT 0,"
                    + " md5 BLOB, title TEXT, thumbcache TEXT, net INTEGER DEFAULT 0, _key TEXT, elapse INTEGER DEFAULT 0,"
                    + " priority INTEGER DEFAULT 0, thumbflag INTEGER DEFAULT 0, name TEXT, apkinfo TEXT,"
                    + " isdir INTEGER DEFAULT 0, bat_cat TEXT, bat_total INTEGER DEFAULT 0, fileseq_int INTEGER DEFAULT 0,"
                    + " exc_cat TEXT, cloud INTEGER DEFAULT 0, userid TEXT, fileseq_currentbytes INTEGER DEFAULT 0,"
                    + " imflag INTEGER DEFAULT 0, rece_uid TEXT, rece_zid TEXT, rece_zv INTEGER DEFAULT 0, owner_uid TEXT,"
                    + " owner_zid TEXT, owner_zv INTEGER DEFAULT 0, crew INTEGER DEFAULT 0, sec_key TEXT,"
                    + " zapya_ext_type INTEGER DEFAULT 0, etag TEXT, logkey TEXT, advert TEXT)");
            db.execSQL("CREATE TABLE cloud_upload (_id INTEGER PRIMARY KEY AUTOINCREMENT, fileseq_int TEXT,"
                    + " direction INTEGER DEFAULT 0, category TEXT, currentbytes REAL DEFAULT 0, totalbytes INTEGER DEFAULT 0,"
                    + " path TEXT, title TEXT, net INTEGER DEFAULT 0, apkinfo TEXT, userid TEXT, device TEXT,"
                    + " status INTEGER DEFAULT 0, logkey TEXT, name TEXT, advert INTEGER DEFAULT 0, bat_cat TEXT,"
                    + " exc_cat TEXT, md5 TEXT, createtime INTEGER, url TEXT, _key TEXT, priority INTEGER DEFAULT 0,"
                    + " cloud INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE traffic (_id INTEGER PRIMARY KEY, m_tx INTEGER DEFAULT 0, m_rx INTEGER DEFAULT 0,"
                    + " w_tx INTEGER DEFAULT 0, w_rx INTEGER DEFAULT 0, h_tx INTEGER DEFAULT 0, h_rx INTEGER DEFAULT 0)");
            // Seeds the only traffic row with _id 1 and all counters at 0. update's UPDATE has no
            // WHERE clause, so it relies on this row being the only one.
            db.execSQL("INSERT INTO traffic (_id) VALUES (1)");
            // cid is an INTEGER PRIMARY KEY and so is the rowid itself; a value packed by
            // BatUris.buildId is stored as is.
            db.execSQL("CREATE TABLE batlog (cid INTEGER PRIMARY KEY, json TEXT, md5 TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /** The table a URI names, or IllegalArgumentException for any other path. */
    public static String tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // An empty path or an unlisted first segment fails. Segments after the key are ignored, so
        // download/5/x acts as download/5.
        if (segments.isEmpty() || !TABLES.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    public static String keyColumn(String table) {
        return "batlog".equals(table) ? "cid" : "_id";
    }

    /** Narrows the selection to the row a <table>/<key> URI names; the key is bound as an argument. */
    public static String selectionOf(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byKey = keyColumn(tableOf(uri)) + "=?";
        // The parentheses keep an OR in the caller's selection from escaping the key test.
        // download/7 with a=1 OR b=2 becomes _id=? AND (a=1 OR b=2).
        return TextUtils.isEmpty(selection) ? byKey : byKey + " AND (" + selection + ")";
    }

    public static String[] argumentsOf(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<String>();
        // The key argument goes first because its placeholder leads the combined selection.
        args.add(uri.getPathSegments().get(1));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(tableOf(uri), projection, selectionOf(uri, selection),
                argumentsOf(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches this URI and its descendants, so a list queried on download refreshes
        // when insert notifies download/5.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * New download and upload rows get createtime (every listing sorts by it). A batlog row
     * replaces the one with the same cid.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        // Works on a copy, so adding createtime leaves the caller's values unchanged.
        ContentValues row = new ContentValues(values);
        if (!"batlog".equals(table) && !row.containsKey("createtime")) {
            row.put("createtime", System.currentTimeMillis());
        }
        // CONFLICT_REPLACE makes an insert with an existing _id or cid replace that row instead of
        // failing.
        long id = helper.getWritableDatabase().insertWithOnConflict(table, null, row,
                SQLiteDatabase.CONFLICT_REPLACE);
        // SQLite answers -1 on failure; the caller then gets null and no change is notified.
        if (id < 0) {
            return null;
        }
        // The URI is rebuilt from the authority and the table, so inserting through download/3
        // still answers download/<new id>.
        Uri result = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/" + table), id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    /**
     * The traffic counters add the given byte counts to the stored ones. A batlog update of a cid
     * that has no row yet stores it.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        if ("traffic".equals(table)) {
            StringBuilder sql = new StringBuilder();
            List<Object> args = new ArrayList<Object>();
            for (String column : TRAFFIC_COLUMNS) {
                if (values.containsKey(column)) {
                    // Builds, for example, m_tx=m_tx+?, w_rx=w_rx+? from the counters present, so
                    // the values are deltas: a stored m_tx of 100 plus m_tx=20 becomes 120. Other
                    // columns, the URI key and the selection are ignored.
                    sql.append(sql.length() == 0 ? "" : ", ").append(column).append("=").append(column).append("+?");
                    args.add(values.getAsLong(column));
                }
            }
            // With no counter given there is nothing to add, and an empty SET clause would be
            // invalid SQL.
            if (args.isEmpty()) {
                return 0;
            }
            db.execSQL("UPDATE traffic SET " + sql, args.toArray());
            count = 1;
        } else {
            count = db.update(table, values, selectionOf(uri, selection), argumentsOf(uri, selectionArgs));
            // For batlog only, and only when the URI carries the cid, an update that matched no
            // row inserts the values plus that cid, so batlog/9 creates row 9 on its first write.
            // A non-numeric key makes parseLong throw.
            if (count == 0 && "batlog".equals(table) && uri.getPathSegments().size() > 1) {
                ContentValues row = new ContentValues(values);
                row.put("cid", Long.parseLong(uri.getPathSegments().get(1)));
                count = db.insert(table, null, row) < 0 ? 0 : 1;
            }
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(tableOf(uri), selectionOf(uri, selection),
                argumentsOf(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}

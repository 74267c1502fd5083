/*
 * Backs MediaStore queries in tests with an in-memory SQLite database, one table per kind of URI,
 * so that code under test can query and insert rows through a ContentResolver.
 */
package app.localfile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's MediaStore for tests: content://media/external/images/... and .../file rows in
 * two SQLite tables with the columns the app reads.
 */
public class MediaStoreProvider extends ContentProvider {
    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) makes a database held only in memory, so rows last only as long as this
        // provider instance.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "file"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, date_added INTEGER, _size INTEGER)");
        }
        return true;
    }

    String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row id from SQLite is appended to the given URI; SQLiteDatabase.insert returns -1 on
        // failure, and that is appended as it is.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

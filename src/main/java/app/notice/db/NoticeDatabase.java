/*
 * SQLite helper for the database named comm, which holds one notice table keyed by uid with time
 * and data columns. getInstance creates one shared helper from the application context, checking
 * under a class lock.
 */
package app.notice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.AppContext;

public class NoticeDatabase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "comm";

    public static NoticeDatabase instance;

    public NoticeDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static NoticeDatabase getInstance() {
        if (instance == null) {
            synchronized (NoticeDatabase.class) {
                if (instance == null) {
                    instance = new NoticeDatabase(AppContext.instance.context);
                }
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS leaves an existing table and its rows as they are.
        db.execSQL("CREATE TABLE IF NOT EXISTS notice (uid INTEGER PRIMARY KEY NOT NULL, time INTEGER, data TEXT)");
    }

    /**
     * Empty: with DATABASE_VERSION at 1, no schema change is defined.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

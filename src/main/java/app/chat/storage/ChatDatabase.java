/*
 * Per-user SQLite helper: each user id gets its own database file at schema version 7. getInstance
 * keeps one shared helper and replaces it when the current user changes. When it does, it clears
 * MessageDao's record of created conversation tables so that they are created again in the new
 * file. onCreate builds the fixed tables for a new file, and onUpgrade adds the tables that older
 * schema versions lack.
 */
package app.chat.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.AppContext;
import app.model.UserProfile;

public class ChatDatabase extends SQLiteOpenHelper {

    public static ChatDatabase instance;

    /**
     * Switching user closes the previous user's helper first, so later calls open only the current
     * user's file, whose conversation tables MessageDao then creates.
     */
    public static ChatDatabase getInstance() {
        if (instance != null && !UserProfile.currentUid.equals(instance.userId)) {
            instance.close();
            instance = null;
            // Without this clear, createTableIfAbsent would skip CREATE for tables that exist only
            // in the previous user's file, and the new user's queries would hit missing tables.
            MessageDao.createdTables.clear();
        }
        if (instance == null) {
            // Checks again under the class lock so that concurrent first callers build a single
            // helper.
            synchronized (ChatDatabase.class) {
                if (instance == null) {
                    instance = new ChatDatabase(AppContext.instance.context, UserProfile.currentUid);
                }
            }
        }
        return instance;
    }

    public final String userId;

    public ChatDatabase(Context context, String userId) {
        // The file name is "u" plus the user id; for example, user "42" opens "u42". Version 7
        // triggers onUpgrade for files at a lower version.
        super(context, "u" + userId, null, 7);
        this.userId = userId;
    }

    /**
     * Runs only when the file is first created; every statement uses IF NOT EXISTS, so running it
     * again changes nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Session
        db.execSQL("CREATE TABLE IF NOT EXISTS session (uid TEXT PRIMARY KEY NOT NULL, name TEXT, users TEXT, message TEXT, created INTEGER, updated INTEGER, type INTEGER, unread INTEGER)");

        // Location
        db.execSQL("CREATE TABLE IF NOT EXISTS location (uid TEXT PRIMARY KEY NOT NULL, data TEXT)");

        // User
        db.execSQL("CREATE TABLE IF NOT EXISTS profile (uid TEXT PRIMARY KEY NOT NULL, data TEXT)");

        // Group
        db.execSQL("CREATE TABLE IF NOT EXISTS groupx (uid TEXT PRIMARY KEY NOT NULL, data TEXT)");

        // The composite key allows one row per (uid, cid) pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS cared (uid TEXT NOT NULL, cid TEXT NOT NULL, data TEXT, PRIMARY KEY (uid, cid))");

        // Site
        db.execSQL("CREATE TABLE IF NOT EXISTS site (uid INTEGER PRIMARY KEY NOT NULL, data TEXT)");

        // Notice
        db.execSQL("CREATE TABLE IF NOT EXISTS notice (uid TEXT NOT NULL, time INTEGER, type INTEGER, data TEXT, PRIMARY KEY (uid, time))");

        // GIF
        db.execSQL("CREATE TABLE IF NOT EXISTS gif (url TEXT)");

        // Unread
        db.execSQL("CREATE TABLE IF NOT EXISTS unreadmessage (uid TEXT PRIMARY KEY NOT NULL, unread INTEGER)");

        // Memo
        db.execSQL("CREATE TABLE IF NOT EXISTS memo (uid TEXT PRIMARY KEY NOT NULL, type INTEGER, nick TEXT, age INTEGER)");

        // Course report unread
        db.execSQL("CREATE TABLE IF NOT EXISTS course_report_unread (rid TEXT PRIMARY KEY NOT NULL, uid TEXT)");

        // Lock duration
        db.execSQL("CREATE TABLE IF NOT EXISTS lock_duration (duration_key INTEGER, start_hour INTEGER, start_minute INTEGER, end_hour INTEGER, end_minute INTEGER, uid TEXT, duration_value TEXT)");

        // Mode enable
        db.execSQL("CREATE TABLE IF NOT EXISTS mode_enable (uid TEXT, lock_mode_enable INTEGER,cfg_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No case ends with break, so every case after the starting one runs as well. For example,
        // upgrading from 4 runs the gif, course_report_unread, memo, lock_duration and mode_enable
        // statements. Case 3 adds nothing of its own and falls into case 4.
        switch (oldVersion) {
            case 1:
                db.execSQL("CREATE TABLE IF NOT EXISTS site (uid INTEGER PRIMARY KEY NOT NULL, data TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS notice (uid TEXT NOT NULL, time INTEGER, type INTEGER, data TEXT, PRIMARY KEY (uid, time))");
            case 2:
                db.execSQL("CREATE TABLE IF NOT EXISTS unreadmessage (uid TEXT PRIMARY KEY NOT NULL, unread INTEGER)");
            case 3:
            case 4:
                db.execSQL("CREATE TABLE IF NOT EXISTS gif (url TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS course_report_unread (rid TEXT PRIMARY KEY NOT NULL, uid TEXT)");
            case 5:
                db.execSQL("CREATE TABLE IF NOT EXISTS memo (uid TEXT PRIMARY KEY NOT NULL, type INTEGER, nick TEXT, age INTEGER)");
            case 6:
                db.execSQL("CREATE TABLE IF NOT EXISTS lock_duration (duration_key INTEGER, start_hour INTEGER, start_minute INTEGER, end_hour INTEGER, end_minute INTEGER, uid TEXT, duration_value TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS mode_enable (uid TEXT, lock_mode_enable INTEGER,cfg_type INTEGER)");
            default: break;
        }
    }

}

/*
 * Stores messages in per-conversation tables of the current user's ChatDatabase. Each message gets
 * one row keyed by its uid, with time, status and flag as columns and the message and its item as
 * JSON. Every public method first makes sure its table exists through createTableIfAbsent. Reads
 * rebuild a message in two passes: the item JSON is decoded to learn the content type,
 * AppHelper.parseMessage then builds the message from the stored JSON, and the columns overwrite
 * time, status, flag, item, uid and user.
 */
package app.chat.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.model.Message2;
import app.chat.model.MessageStatus;
import app.core.Logger;
import app.json.JsonUtil;
import app.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageDao {

    /**
     * ChatDatabase clears this list when it opens another user's database, so each table name pays
     * for CREATE once per database.
     */
    public static final List<String> createdTables = new ArrayList<>();

    /**
     * Works as an upsert by uid: an existing row is updated, otherwise a new one is inserted. The
     * reads made after each write discard their results.
     */
    public static void saveItem(String tableName, Message2 message) {
        createTableIfAbsent(tableName);

        SQLiteDatabase db = ChatDatabase.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("uid", message.uid);
        values.put("user", message.user);
        values.put("time", message.time);
        // status must be non-null, because toString runs here before the try and the exception
        // would escape saveItem.
        values.put("status", message.status.toString());
        values.put("flag", message.flag);
        values.put("message", JsonUtil.toJson(message));
        values.put("item", JsonUtil.toJson(message.item));

        try {
            // A row counts as present whenever getItem returns non-null, and that includes a row
            // that failed to parse after its first read step.
            Message2 existing = getItem(tableName, message.uid);
            if (existing == null) {
                db.insert(tableName, null, values);
                getItem(tableName, message.uid);
            } else {
                db.update(tableName, values, "uid=?", new String[]{ message.uid });
                getItemsAfter(tableName, 0l);
            }

        } catch (Exception e) {
            if (Logger.isEnabled()) {
                Logger.error("MessageDao", "addItem", e);
            }
        }
    }

    /**
     * The table name is joined into the SQL unquoted, so it must be a valid SQLite identifier; the
     * same holds for every query here.
     */
    public static void createTableIfAbsent(String tableName) {
        // getInstance is called before the cache check, so a user switch clears createdTables
        // before the list is consulted.
        SQLiteDatabase db = ChatDatabase.getInstance().getWritableDatabase();
        if (!createdTables.contains(tableName)) {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
            builder.append("uid").append(" TEXT PRIMARY KEY NOT NULL, ");
            builder.append("user").append(" TEXT, ");
            builder.append("time").append(" INTEGER, ");
            builder.append("status").append(" TEXT, ");
            builder.append("flag").append(" INTEGER, ");
            builder.append("message").append(" TEXT, ");
            builder.append("item").append(" TEXT)");

            db.execSQL(builder.toString());
            createdTables.add(tableName);
        }
    }

    public static Message2 getItem(String tableName, String uid) {
        createTableIfAbsent(tableName);

        Cursor cursor = null;
        // On failure the partly read message (or null) is returned
        Message2 message = null;
        try {
            cursor = ChatDatabase.getInstance().getReadableDatabase()
                    .query(tableName, new String[]{"uid", "user", "time", "status",
                                    "flag", "message", "item"},
                            "uid =?", new String[]{uid}, null, null, null, null);
            // Only the first match is read, and because uid is the primary key there is at most
            // one.
            if (cursor.moveToNext()) {
                message = new Message2();
                message.user = cursor.getString(cursor.getColumnIndex("user"));
                // The item is decoded here only to give parseMessage the content type; the parsed
                // message loads the item again further down.
                message.loadItem(cursor.getString(cursor.getColumnIndex("item")));
                Message2 parsed = AppHelper.parseMessage(message.item.type, message.user, new JSONObject(cursor.getString(cursor.getColumnIndex("message"))));
                parsed.time = cursor.getLong(cursor.getColumnIndex("time"));
                // An unknown status string throws here, and the catch then returns the first,
                // partly filled message instead of parsed.
                parsed.status = MessageStatus.valueOf(cursor.getString(cursor.getColumnIndex("status")));
                parsed.flag = cursor.getInt(cursor.getColumnIndex("flag"));
                parsed.loadItem(cursor.getString(cursor.getColumnIndex("item")));
                parsed.uid = cursor.getString(cursor.getColumnIndex("uid"));
                parsed.user = cursor.getString(cursor.getColumnIndex("user"));
                return parsed;
            }
            return null;

        } catch (Exception e) {
            if (Logger.isEnabled()) {
                Logger.error("MessageDao", "getItem", e);
            }
            return message;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<Message2> getItemsAfter(String tableName, long fromTime) {
        List<Message2> messages = new ArrayList<>();

        createTableIfAbsent(tableName);

        Cursor cursor = null;
        try {
            // Selects rows with time at or after fromTime, ordered by ascending time; for example,
            // fromTime 0 returns every row whose time is non-negative.
            cursor = ChatDatabase.getInstance().getReadableDatabase()
                    .query(tableName, new String[]{"uid", "user", "time", "status",
                                    "flag", "message", "item"},
                            "time >= " + fromTime, null, null, null, "time ASC");
            while (cursor.moveToNext()) {
                Message2 message = new Message2();
                message.user = cursor.getString(cursor.getColumnIndex("user"));
                cursor.getString(cursor.getColumnIndex("item"));
                message.loadItem(cursor.getString(cursor.getColumnIndex("item")));
                message = AppHelper.parseMessage(message.item.type, message.user, new JSONObject(cursor.getString(cursor.getColumnIndex("message"))));
                message.time = cursor.getLong(cursor.getColumnIndex("time"));
                message.status = MessageStatus.valueOf(cursor.getString(cursor.getColumnIndex("status")));
                message.flag = cursor.getInt(cursor.getColumnIndex("flag"));
                message.loadItem(cursor.getString(cursor.getColumnIndex("item")));
                message.uid = cursor.getString(cursor.getColumnIndex("uid"));
                message.user = cursor.getString(cursor.getColumnIndex("user"));
                messages.add(message);
            }

        } catch (Exception e) {
            if (Logger.isEnabled()) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

}

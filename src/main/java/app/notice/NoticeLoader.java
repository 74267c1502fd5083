/*
 * Reads every stored notice from the local "notice" table, oldest first, and parses each row's
 * JSON "data" column back into a ChatMessage. The activity given to the constructor is not kept.
 * Any failure is logged, and the messages parsed so far are returned, so the list returned is
 * never null.
 */
package app.notice;

import android.database.Cursor;

import com.brivanix.kuaibao.note.SNoticeActivity;

import app.core.Logger;
import app.notice.db.NoticeDatabase;
import app.json.JsonUtil;
import app.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class NoticeLoader implements Callable<List<ChatMessage>> {

    public NoticeLoader(SNoticeActivity activity) {

    }

    @Override
    public List<ChatMessage> call() throws Exception {
        Cursor cursor = null;
        List<ChatMessage> itemList = new ArrayList<>();
        try {
            // Only the data column is requested, so getString(0) below is that JSON. The "time
            // ASC" order puts older notices first.
            cursor = NoticeDatabase.getInstance().getReadableDatabase().query("notice",
                    new String[]{"data"}, null, null, null, null, "time ASC");
            ChatMessage item;
            while (cursor.moveToNext()) {
                item = JsonUtil.fromJson(cursor.getString(0), ChatMessage.class);
                itemList.add(item);
            }
        } catch (Exception e) {
            if (Logger.isEnabled()) {
                Logger.error("SNoticeDao", "loadItemList", e);
            }
        } finally {
            // cursor is still null if the query itself threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return itemList;
    }
}

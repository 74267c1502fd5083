/*
 * Result handler that replaces the stored GIF URL list with the one in a UrlResponse. A non-empty
 * list sets MessageActivity.sGifsAvailable; then the gif table is emptied and each URL is inserted
 * as its own row. Delete and insert errors are only logged, and only when Logger is enabled, so
 * one failed row does not stop the rest.
 */
package app.chat;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.brivanix.kuaibao.msg.MessageActivity;

import app.core.Logger;
import app.chat.storage.ChatDatabase;
import app.model.UrlResponse;
import app.net.AuthObserver;

public class GifListSaver extends AuthObserver {

    /**
     * The activity argument is not kept.
     */
    public GifListSaver(MessageActivity activity) {

    }

    @Override
    public void onResult(int what, Object data) {
        UrlResponse list = (UrlResponse) data;
        // a failed call keeps the stored list
        if (list == null) {
            return;
        }
        // An empty list leaves the flag as it was, yet the table below is still emptied.
        if (list.getUrls().size() > 0) {
            MessageActivity.sGifsAvailable = true;
        }
        try {
            SQLiteDatabase database = ChatDatabase.getInstance().getWritableDatabase();
            database.delete("gif", null, null);
        } catch (Exception e) {
            if (Logger.isEnabled()) {
                Logger.error("GifDao", "deleteItem", e);
            }
        }
        for (int i = 0; i < list.getUrls().size(); i++) {
            String url = list.getUrls().get(i);
            try {
                SQLiteDatabase database = ChatDatabase.getInstance().getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("url", url);
                database.insert("gif", null, values);
            } catch (Exception e) {
                if (Logger.isEnabled()) {
                    Logger.error("GifDao", "addGifItem", e);
                }
            }
        }
    }
}

/*
 * Item listener that sends a picked GIF. For event type 1 it builds a Message2 from the current
 * user with a GIF text item and status CREATE, appends it to the chat adapter, scrolls to the end,
 * posts bus event 2000 with the session's type and uid, and clears the input box. Other event
 * types are ignored.
 */
package app.chat;

import com.brivanix.kuaibao.msg.MessageActivity;

import app.adapter.ItemEventListener;
import app.util2.AppUtils;
import app.event.BusEvent;
import app.event.EventBus;
import app.chat.model.ContentType;
import app.chat.model.Message2;
import app.chat.model.MessageStatus;
import app.chat.model.Session;
import app.chat.model.TextItem;
import app.chat.model.TimeItem;
import app.media.cache.ContactRepository;
import app.model.UserProfile;

public class MessageSender implements ItemEventListener {

    public final MessageActivity activity;

    public MessageSender(final MessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemEvent(final int type, final int position, final Object data) {
        if (type == 1) {
            String url = (String) data;
            Message2 message = new Message2();
            ContactRepository.getProfile(message.user = UserProfile.currentUid);
            message.time = System.currentTimeMillis();
            // The uid is the MD5 hex of the user id followed by the time in hex; for example, user
            // u1 at time 255 hashes "u1ff".
            message.uid = AppUtils.md5Hex(message.user + String.format("%x", message.time));
            message.item = new TextItem(url, ContentType.GIF);
            message.status = MessageStatus.CREATE;
            long time = message.time;
            // insert a time separator when more than five minutes passed since the last one
            if (time - activity.lastMessageTime > 300000L) {
                Message2 timeMessage = new Message2(new TimeItem(time));
                // The separator carries the message's time. lastMessageTime moves only when a
                // separator is added, so the five-minute gap is measured from the last separator.
                timeMessage.time = message.time;
                activity.lastMessageTime = message.time;
                ChatAdapter adapter = activity.adapter;
                // The size before the add is the new item's index, which notifyItemInserted needs.
                int size = adapter.items.size();
                adapter.items.add(timeMessage);
                adapter.notifyItemInserted(size);
            }
            ChatAdapter adapter = activity.adapter;
            int size = adapter.items.size();
            adapter.items.add(message);
            adapter.notifyItemInserted(size);
            // Scrolling after both inserts puts the new message at the bottom.
            activity.recyclerView.scrollToPosition(activity.adapter.getItemCount() - 1);
            Session session = activity.session;
            BusEvent event = new BusEvent(2000, session.type, message, session.uid);
            EventBus.instance.post(event);
            activity.inputText.getText().clear();
        }
    }
}

/*
 * Timer task that, when it fires, posts code 13 to the chat adapter's UI handler. The message goes
 * along as JSON under "message", with the timer as obj.
 */
package app.chat;

import android.os.Bundle;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

import app.chat.model.Message2;
import app.json.JsonUtil;

public class MessageSendTask extends TimerTask {

    public final ChatAdapter host;

    public final Message2 message;

    public final Timer timer;

    public MessageSendTask(final ChatAdapter adapter, final Message2 message, final Timer timer) {
        this.host = adapter;
        this.message = message;
        this.timer = timer;
    }

    @Override
    public void run() {
        // This runs on the timer's thread, so it only hands data to the handler and never touches
        // views.
        Message uiMsg = new Message();
        uiMsg.what = 13;
        Bundle data = new Bundle();
        data.putString("message", JsonUtil.toJson(message));
        uiMsg.setData(data);
        uiMsg.obj = timer;
        host.uiHandler.sendMessage(uiMsg);
    }
}

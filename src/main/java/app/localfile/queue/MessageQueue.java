package app.localfile.queue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Runs TaskMessages and Runnables in order on its own background thread. Each message goes to the
 * MessageHandler given to the constructor or, when there is none, to handleMessage, which
 * subclasses override.
 */
public class MessageQueue {

    public interface MessageHandler {
        boolean handleMessage(TaskMessage msg);
    }

    public MessageHandler callback;
    public Handler handler;

    public MessageQueue(MessageHandler callback) {
        this.callback = callback;
        HandlerThread thread = new HandlerThread("MessageQueue");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatch((TaskMessage) msg.obj);
            }
        };
    }

    public void dispatch(TaskMessage msg) {
        if (callback != null) {
            callback.handleMessage(msg);
        } else {
            handleMessage(msg);
        }
    }

    public void handleMessage(TaskMessage msg) {
    }

    public TaskMessage obtainMessage(int what, int arg1, int arg2, Object obj) {
        TaskMessage msg = TaskMessage.obtain();
        msg.target = this;
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        return msg;
    }

    public boolean sendMessageDelayed(TaskMessage msg, long delayMillis) {
        return handler.sendMessageDelayed(handler.obtainMessage(0, msg), delayMillis);
    }

    /**
     * Sends at the given uptime; 0 puts the message ahead of everything already queued.
     */
    public boolean sendNow(TaskMessage msg, long uptimeMillis) {
        return handler.sendMessageAtTime(handler.obtainMessage(0, msg), uptimeMillis);
    }

    public boolean post(Runnable r) {
        return handler.post(r);
    }
}

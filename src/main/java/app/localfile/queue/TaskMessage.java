package app.localfile.queue;

/**
 * A message for a MessageQueue, with the fields of android.os.Message that callers set.
 */
public class TaskMessage {
    public int what;
    public int arg1;
    public int arg2;
    public Object obj;
    public MessageQueue target;

    public static TaskMessage obtain() {
        return new TaskMessage();
    }
}

/*
 * A batch of chat messages with two time values; the list is never replaced.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class MessageBatch {
    public long deltaTime;
    public long lmTime;
    public final List<ChatMessage> messages = new ArrayList<ChatMessage>();
}

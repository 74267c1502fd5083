/*
 * Converts between file fields and string entries on a Message2. The ContentType constructor
 * starts a new message that buildMessage fills, and the Message2 constructor reads those keys back
 * into fields. Numbers are stored as decimal strings and parsed on the way back.
 */
package app.model;

import app.chat.model.ContentType;
import app.chat.model.Message2;

public class FileMessage {
    public Message2 message;
    public String name;
    public String userId;
    public String sendPath;
    public String recvPath;
    public String url;
    public String thumbUrl;
    public String thumbPath;
    public long size;
    public long length = 0;
    public int type;
    public long uploadId = -1;
    public long downloadId = -1;
    public long expiredTime;

    public FileMessage(ContentType type) {
        this.message = Message2.create(type);
    }

    /**
     * Writes into the wrapped message and returns that same object; numbers are written as
     * strings, e.g. size 2048 becomes "2048", so they are never skipped, while null strings are.
     */
    public Message2 buildMessage() {
        putIfPresent("z_msg_name", name);
        putIfPresent("z_msg_ruid", userId);
        putIfPresent("z_msg_s_path", sendPath);
        putIfPresent("z_msg_r_path", recvPath);
        putIfPresent("z_msg_url", url);
        putIfPresent("z_msg_t_path", thumbPath);
        putIfPresent("z_msg_size", String.valueOf(size));
        putIfPresent("z_msg_length", String.valueOf(length));
        putIfPresent("z_msg_up_id", String.valueOf(uploadId));
        putIfPresent("z_msg_down_id", String.valueOf(downloadId));
        return message;
    }

    /**
     * A null value leaves any earlier entry under the key untouched.
     */
    public void putIfPresent(String key, String value) {
        if (value != null) {
            message.putString(key, value);
        }
    }

    public FileMessage(Message2 msg) {
        this.message = msg;
        name = msg.getString("z_msg_name", null);
        userId = msg.getString("z_msg_ruid", null);
        sendPath = msg.getString("z_msg_s_path", null);
        recvPath = msg.getString("z_msg_r_path", null);
        url = msg.getString("z_msg_url", null);
        thumbPath = msg.getString("z_msg_t_path", null);
        type = msg.getInt("z_msg_f_type", 0);
        // These two parses are unguarded, so a stored value that is not a number throws out of the
        // constructor.
        size = Long.parseLong(msg.getString("z_msg_size", "0"));
        length = Long.parseLong(msg.getString("z_msg_length", "0"));
        try {
            // A failed parse leaves the field at its initial -1.
            uploadId = Long.parseLong(msg.getString("z_msg_up_id", "-1"));
        } catch (Exception e) {
        }
        try {
            downloadId = Long.parseLong(msg.getString("z_msg_down_id", "-1"));
        } catch (Exception e) {
        }
        try {
            // With the key absent the default is null, which parseLong rejects; the catch leaves
            // expiredTime at 0.
            expiredTime = Long.parseLong(msg.getString("z_msg_exp", null));
        } catch (Exception e) {
        }
    }
}

/*
 * A chat message that owns one content item and an optional attribute map of loosely typed values.
 * create builds an outgoing message for the current user, stamped with the current time and a uid
 * derived from user and time. parse and readItem rebuild a message from JSON, and MessageDao calls
 * loadItem when reading rows. The getters return the caller's default for a missing map, a missing
 * key or an unexpected value type. The put methods create the map on first use, and every
 * attribute access holds the instance monitor.
 */
package app.chat.model;

import app.media.cache.ContactRepository;
import app.util2.AppUtils;
import app.json.JsonUtil;
import app.model.UserProfile;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Message2 {

    public int flag;
    public MessageStatus status;
    public long time;
    public String uid;
    public String user;
    public ContentItem item;

    public int progress;

	public HashMap<String, Object> attributes;

    public static Message2 create(ContentType type) {
        Message2 message = new Message2();
        message.status = MessageStatus.CREATE;
        message.time = System.currentTimeMillis();

        message.user = UserProfile.currentUid;
        // The uid is AppUtils.md5Hex of the user id followed by the time in lowercase hex; for
        // example, user "u1" at time 255 passes "u1ff".
        message.uid = AppUtils.md5Hex(message.user + String.format("%x", message.time));

        // The returned profile is not kept here.
        ContactRepository.getProfile(message.user);

        // The item starts as an empty TextItem of the requested type, even when that type is TIME
        // or NONE.
        message.item = new TextItem("", type);
        return message;
    }

    /**
     * Returns null for null, empty or malformed JSON; uid, user, time, item and a known status are
     * required.
     */
    public static Message2 parse(String content) {
        if (content != null && !content.isEmpty()) {
            Message2 message = new Message2();
            try {
                JSONObject object = new JSONObject(content);
                message.uid = object.getString("uid");
                message.user = object.getString("user");
                message.time = object.getLong("time");
                message.flag = object.optInt("flag");
                // A missing or unknown status makes valueOf throw IllegalArgumentException, and
                // the catch below turns that into a null result.
                message.status = MessageStatus.valueOf(object.optString("status"));
                message.readItem(object.getJSONObject("item"));
                // This is a substring test on the raw text, so the word appearing anywhere takes
                // this path, including inside a message text; the JsonUtil result is returned with
                // the item parsed above put in place of its own.
                if (content.contains("attributes")) {
                    Message2 messageWithData = JsonUtil.fromJson(content, Message2.class);
                    messageWithData.item = message.item;
                    return messageWithData;
                }
                return message;
            } catch (JSONException | IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public Message2() {
		attributes = null;
    }

    public Message2(ContentItem item) {
        this.item = item;
    }

    /**
     * Integers and longs count as true only when positive, so 0 or -1 reads false and 2 reads
     * true. A stored value of any other type, or null, leaves the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
		boolean result = defaultValue;

		synchronized(this) {
			if (attributes == null) {
				return defaultValue;
			}

			if (attributes.containsKey(key)) {
				Boolean value = null;

				Object stored = attributes.get(key);
				if (stored instanceof Boolean) {
					value = ((Boolean) stored).booleanValue();

				} else if (stored instanceof Integer) {
					value = ((Integer) stored).intValue() > 0;

				} else if (stored instanceof Long) {
					value = ((Long) stored).longValue() > 0l;
				}

				if (value != null) {
					result = value;
				}
			}
		}

		return result;
	}

	/**
	 * A Long is narrowed with intValue, which keeps the low 32 bits, so 4294967297L reads as 1.
	 * Values of other types yield the default.
	 */
	public int getInt(String key, int defaultValue) {
		int result = defaultValue;

		synchronized(this) {
			if (attributes == null) {
				return defaultValue;
			}

			try {
				Object value = attributes.get(key);
				if (value == null) {
					return defaultValue;
				}

				if (value instanceof Integer) {
					result = ((Integer) value).intValue();

				} else if (value instanceof Long) {
					result = ((Long) value).intValue();
				}

			} catch (Exception e) {

			}
		}
		return result;
	}

    /**
     * Only a stored String is returned; a value of another type yields the default rather than its
     * text form.
     */
    public String getString(String key, String defaultValue) {
        String result = defaultValue;

        synchronized(this) {
            if (attributes == null) {
                return defaultValue;
            }

            try {
                Object value = attributes.get(key);
                if (value == null) {
                    return defaultValue;
                }

                if (value instanceof String) {
                    result = String.valueOf(value);
                }

            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * Malformed JSON, a missing type or a missing text leaves item unchanged, because readItem
     * assigns only after it has read every field.
     */
    public void loadItem(String content) {
        try {
            JSONObject object = new JSONObject(content);
            readItem(object);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Each known type string builds a TextItem from the required text field. Any other string,
     * including TIME and NONE, gives a bare ContentItem of type NONE, so no TimeItem comes out of
     * this method.
     */
    public void readItem(JSONObject object) throws JSONException {
        String type = object.getString("type");
        String text;

        if ("TEXT".equals(type)) {
            text = object.getString("text");
            item = new TextItem(text, ContentType.TEXT);

        } else if ("GIF".equals(type)) {
            text = object.getString("text");
            item = new TextItem(text, ContentType.GIF);

        } else if ("VIDEO".equals(type)) {
            text = object.getString("text");
            item = new TextItem(text, ContentType.VIDEO);

        } else if ("IMAGE".equals(type)) {
            text = object.getString("text");
            item = new TextItem(text, ContentType.IMAGE);

        } else if ("APP".equals(type)) {
            text = object.getString("text");
            item = new TextItem(text, ContentType.APP);

        } else if ("AUDIO".equals(type)) {
            text = object.getString("text");
            item = new TextItem(text, ContentType.AUDIO);

        } else if ("FILE".equals(type)) {
            text = object.getString("text");
            item = new TextItem(text, ContentType.FILE);

        } else if ("JOIN".equals(type)) {
            text = object.getString("text");
            item = new TextItem(text, ContentType.JOIN);

        } else {
            item = new ContentItem(ContentType.NONE);
        }
    }

    /**
     * The map is created on the first put, under the same monitor the getters use, so a reader
     * never sees it half set up.
     */
    public void putString(String key, String value) {
        synchronized(this) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            attributes.put(key, value);
        }
    }

    public void putBoolean(String key, boolean value) {
        synchronized(this) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            attributes.put(key, value);
        }
    }

    public void putInt(String key, int value) {
        synchronized(this) {
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            attributes.put(key, value);
        }
    }
}

/*
 * Pairs a type string with a JSON object payload, either given directly or parsed from JSON text,
 * and writes both back out with toJson. A key that is absent or not an object leaves its field
 * null.
 */
package app.chat.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TypedPayload {

    public String type;
    public JSONObject payload;

    public TypedPayload(String type, JSONObject payload) {
        this.type = type;
        this.payload = payload;
    }

    /**
     * Malformed JSON is only printed, and the object is left with a null type and payload instead
     * of throwing.
     */
    public TypedPayload(String content) {
        try {
            JSONObject object = new JSONObject(content);
            if (object.has("type")) {
                type = object.optString("type");
            }
            if (object.has("payload")) {
                payload = object.optJSONObject("payload");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves out type when it is null or empty and payload when it is null, so an empty wrapper
     * yields {}.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            if (!TextUtils.isEmpty(type)) {
                object.put("type", type);
            }
            if (payload != null) {
                object.put("payload", payload);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

}

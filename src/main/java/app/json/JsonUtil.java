package app.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON through one shared Gson.
 */
public class JsonUtil {
    public static final Gson gson = new Gson();

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * A null or empty json, or text that is not JSON of the type, gives null.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}

package app.json;

import com.google.gson.Gson;

/**
 * JSON through one shared Gson.
 */
public class JsonUtil {
    public static final Gson gson = new Gson();

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * A null or empty json gives null.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, type);
    }
}

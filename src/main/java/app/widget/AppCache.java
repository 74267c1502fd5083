/*
 * Keeps one shared map from key to weak reference. put wraps each value, so the map alone does not
 * keep the value from being garbage-collected.
 */
package app.widget;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands large values from one screen to the next without putting them in an intent. Values are
 * held weakly: the screen that puts one keeps it alive while the next screen reads it.
 */
public class AppCache {

    public static final AppCache instance = new AppCache();

    public final Map<String, WeakReference<?>> entries = new HashMap<>();

    public static AppCache getInstance() {
        return instance;
    }

    public void put(String key, Object value) {
        // A second put with the same key replaces the earlier reference.
        entries.put(key, new WeakReference<>(value));
    }
}

/*
 * Lazily creates one shared instance on the first getInstance call; other code reads and writes
 * its service field.
 */
package app.projection;

import com.brivanix.kuaibao.rtc.ScreenProjectionService;

/**
 * Process-wide link to the running screen-projection service, so that the floating stop button
 * can end its session.
 */
public class ProjectionManager {

    public static ProjectionManager instance;
    /**
     * The service last started, or null.
     */
    public ScreenProjectionService service;

    public static ProjectionManager getInstance() {
        // The outer test skips the lock once the instance exists. The inner test stops two threads
        // that both passed the first test from each creating an instance.
        if (instance == null) {
            synchronized (ProjectionManager.class) {
                if (instance == null) {
                    instance = new ProjectionManager();
                }
            }
        }
        return instance;
    }
}

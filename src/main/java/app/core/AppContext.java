/*
 * Holds process-wide state in static fields that other code fills: init once the Application
 * exists, ensureInit for the device id, and AppStateMonitor for activity tracking. getProcessName
 * tells the app's processes apart.
 */
package app.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.util.List;

/**
 * Process-wide application state. Every member is static, so it reads the same through the class
 * and through {@link #instance}. AppStateMonitor keeps the foreground activity and the count.
 */
public class AppContext {
    /**
     * A shared handle for code that wants an object; it holds no state of its own.
     */
    public static final AppContext instance = new AppContext();

    public static Application application;
    /**
     * The application context, set by init.
     */
    public static Context context;
    /**
     * The last resumed activity that is not yet destroyed, or null.
     */
    public static Activity currentActivity;
    /**
     * Activities created and not yet destroyed.
     */
    public static int activityCount;
    /**
     * The platform's ANDROID_ID once ensureInit has succeeded, null before that.
     */
    public static String deviceId;
    /**
     * Port of the loopback HTTP server; 0 means the default.
     */
    public static int port;

    /**
     * Must run before ensureInit and getProcessName, which both read context.
     */
    public static void init(Application app) {
        application = app;
        context = app;
    }

    public static AppContext get() {
        return instance;
    }

    /**
     * Loads the device id once, from ANDROID_ID.
     */
    public static void ensureInit() {
        // Before init this does nothing, and a later call tries again; once set, the id is never
        // reloaded.
        if (deviceId == null && context != null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * Trace point of the download engine; it records nothing.
     */
    public static void trace() {
    }

    /**
     * Error point of the download engine; it records nothing.
     */
    public static void notifyAppError() {
    }

    /**
     * The name of the current process, such as "pkg" or "pkg:core"; the package name when it
     * cannot be found.
     */
    public static String getProcessName() {
        // From API 28 the platform reports the name directly. Before that, the running processes
        // are searched for this pid, and a null list or no match falls back to the package name.
        String name = null;
        if (Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        name = info.processName;
                        break;
                    }
                }
            }
        }
        return name != null ? name : context.getPackageName();
    }
}

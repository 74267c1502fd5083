/*
 * All output goes through write, which checks logFile on every call, so setLogDir can turn logging
 * on, off or to another file at any time. Both methods lock the class, so a switch never
 * interleaves with an entry being written.
 */
package app.core;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App log. It writes only while a log directory is set (AppUtils.setupLogging, from the pref
 * "log_enabled"): each entry goes to logcat and to a file in that directory.
 */
public class Logger {
    public static File logFile;

    /**
     * A null dir turns logging off. The file is "main.log" for the main process, else
     * procName + ".log".
     */
    public static synchronized void setLogDir(File dir, String procName) {
        if (dir == null) {
            logFile = null;
            return;
        }
        // If the directory cannot be made, opening the file throws an IOException and entries
        // reach logcat only.
        dir.mkdirs();
        logFile = new File(dir, (procName == null || procName.isEmpty() ? "main" : procName) + ".log");
    }

    public static boolean isEnabled() {
        return logFile != null;
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, "D", tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        write(Log.DEBUG, "D", tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, "I", tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, "W", tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        write(Log.WARN, "W", tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, "E", tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        write(Log.ERROR, "E", tag, msg, tr);
    }

    static synchronized void write(int priority, String level, String tag, String msg, Throwable tr) {
        File file = logFile;
        if (file == null) {
            return;
        }
        // While logging is off nothing reaches logcat either. Logcat gets the stack trace inside
        // the message; the file gets it after the line.
        Log.println(priority, tag, tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr));
        PrintWriter out = null;
        try {
            // The file is opened in append mode and closed for each entry, so nothing stays open
            // between calls and every line is flushed before write returns.
            out = new PrintWriter(new FileWriter(file, true));
            // Each line is a timestamp, then the level letter, a slash, the tag, a colon and the
            // message, such as "W/Sync: retry" after the time. The formatter is made per call
            // because SimpleDateFormat is not thread-safe.
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(out);
            }
        } catch (IOException e) {
            // the entry stays in logcat only
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}

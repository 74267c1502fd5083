package app.util2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RecentlyNonNull;
import androidx.core.content.FileProvider;

import com.brivanix.kuaibao.gp.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.core.AppContext;
import app.core.Logger;
import app.dialog.ConfirmDialog;
import app.floatwindow.DefaultPermissionDialog;
import app.floatwindow.FlymePermissionDialog;
import app.floatwindow.HuaweiPermissionDialog;
import app.floatwindow.OppoPermissionDialog;
import app.floatwindow.MiuiPermissionDialog;
import app.floatwindow.OverlayPermissionCallback;
import app.floatwindow.PermissionResultHandler;
import app.floatwindow.QikuPermissionDialog;
import app.share.ShareRunnable;
import app.util.CategoryUtil;
import app.util.ToastRunnable;
import app.security.LoadException;
import app.storage2.UsbFile;
import app.core.usb.fs.STNode;
import storage2.usb.UsbInputStream;
import storage2.usb.fs.FileNameEntry;
import app.download.model.TransferManager;
import transfer.signing.SigningException;
import app.core.storage.StorageRegistry;
import app.core.storage.StorageVolume;
import app.core.storage.VolumeFile;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.checkerframework.checker.nullness.qual.EnsuresNonNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * All members are static. Helpers that take no Context parameter use AppContext.instance.context
 * or AppContext.context, so they throw a NullPointerException if called before the application has
 * filled those in.
 */
public class AppUtils {
    public static String lastValue;
    /**
     * Cached reflective handle to the UsageStats field "mLastEvent". getLastUsedApp fills it on
     * its first call and reuses it after that. While the lookup keeps failing it stays null, so
     * the lookup is tried again on every call.
     */
    public static Field lastEventField;

    /**
     * Resources of the application context, not of any Activity, so values come from the app-level
     * configuration.
     */
    public static Resources getResources() {
        return AppContext.instance.context.getResources();
    }

    /**
     * API 23 added getColor(int, Theme), and passing null resolves the color without a theme.
     * Older releases only have the one-argument form, so the SDK check picks whichever exists.
     */
    public static int getColor(int colorId) {
        Resources resources = getResources();
        return Build.VERSION.SDK_INT >= 23 ? resources.getColor(colorId, null) : resources.getColor(colorId);
    }

    /**
     * Same version split as getColor(int), but it resolves against the caller's context, so an
     * Activity's resources and configuration apply.
     */
    public static int getColor(Context context, int colorId) {
        if (Build.VERSION.SDK_INT < 23) {
            return context.getResources().getColor(colorId);
        }
        return context.getResources().getColor(colorId, null);
    }

    public static float getTimezoneOffsetHours() {
        return Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (1000 * 60 * 60);
    }

    /**
     * Below Android M the first match wins, in this order: a non-empty ro.miui.ui.version.name
     * property, isFlymeDevice, a manufacturer containing "HUAWEI", isQikuDevice, isOppoDevice. If
     * none matches, no dialog is shown. On M and later isFlymeDevice takes priority and every
     * other device gets DefaultPermissionDialog. canDrawOverlays tests the ROMs in the same order,
     * so keep both chains in step when adding a ROM.
     */
    public static void showFloatPermissionTips(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!TextUtils.isEmpty(AppUtils.getSystemProperty("ro.miui.ui.version.name"))) {
                showPermissionDialog(activity, new MiuiPermissionDialog(activity));
            } else if (AppUtils.isFlymeDevice()) {
                showPermissionDialog(activity, new FlymePermissionDialog(activity));
            } else if (Build.MANUFACTURER.contains("HUAWEI")) {
                showPermissionDialog(activity, new HuaweiPermissionDialog(activity));
            } else if (AppUtils.isQikuDevice()) {
                showPermissionDialog(activity, new QikuPermissionDialog(activity));
            } else if (AppUtils.isOppoDevice()) {
                showPermissionDialog(activity, new OppoPermissionDialog(activity));
            }
        } else {
            if (AppUtils.isFlymeDevice()) {
                showPermissionDialog(activity, new FlymePermissionDialog(activity));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showPermissionDialog(activity, new DefaultPermissionDialog(activity));
            }

        }
    }

    /**
     * Reads ro.build.display.id through getSystemProperty. A null result (the getprop call failed)
     * or an empty one (the property is unset) means false. Otherwise the lowercased copy makes the
     * match case-insensitive, so "FLYME" and "Flyme" both count.
     */
    public static boolean isFlymeDevice() {
        String sysPrima = AppUtils.getSystemProperty("ro.build.display.id");
        if (TextUtils.isEmpty(sysPrima)) {
            return false;
        }
        if (sysPrima.contains("flyme") || sysPrima.toLowerCase().contains("flyme")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Case-sensitive substring test on Build.MANUFACTURER. Any manufacturer string that contains
     * either literal matches, including one where "360" appears inside a longer name.
     */
    public static boolean isQikuDevice() {
        return Build.MANUFACTURER.contains("QiKU") || Build.MANUFACTURER.contains("360");
    }

    /**
     * Only the all-uppercase and all-lowercase spellings match. A mixed-case value such as "Oppo"
     * returns false.
     */
    public static boolean isOppoDevice() {
        return Build.MANUFACTURER.contains("OPPO") || Build.MANUFACTURER.contains("oppo");
    }

    /**
     * The dialog uses the note layout with open and not-open button labels.
     * PermissionResultHandler wraps the ROM-specific callback so the button the user presses is
     * handed to that callback. Every ROM shares this dialog; only the callback object differs.
     */
    public static void showPermissionDialog(Activity activity, OverlayPermissionCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.layoutRes = R.layout.dialog_note2;

        dialog.setMessage(R.string.float_permission_tips);
        dialog.positiveTextRes = R.string.float_permission_open;
        dialog.negativeTextRes = R.string.float_permission_not_open;
        dialog.listener = new PermissionResultHandler(callback);
        dialog.show();
    }

    /**
     * Below M, each recognised ROM calls the hidden AppOpsManager.checkOp(int, int, String) by
     * reflection and reports true only for MODE_ALLOWED. A reflection failure is logged and gives
     * false. A device below M that matches none of the ROMs gets true. On M and later, Flyme
     * devices use checkMeizuOp and all others call Settings.canDrawOverlays through reflection. If
     * that call throws, control falls through to the final return true.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!TextUtils.isEmpty(AppUtils.getSystemProperty("ro.miui.ui.version.name"))) {

                // The four ROM branches below M run the same reflective checkOp call and differ
                // only in their log tag. Any change to the op code or arguments has to be made in
                // all four and in checkMeizuOp.
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                try {
                    Class[] arrayOfClass = new Class[3];
                    arrayOfClass[0] = Integer.TYPE;
                    arrayOfClass[1] = Integer.TYPE;
                    arrayOfClass[2] = String.class;
                    // getDeclaredMethod finds the method only with this exact signature, two
                    // primitive ints then a String. A ROM without it throws NoSuchMethodException,
                    // which the catch turns into false.
                    Method method = AppOpsManager.class.getDeclaredMethod("checkOp", arrayOfClass);
                    Object[] arrayOfObject = new Object[3];
                    arrayOfObject[0] = 24;
                    // Binder.getCallingUid gives this process's own uid when no incoming binder
                    // call is being handled, so the op is checked for the app itself.
                    arrayOfObject[1] = Binder.getCallingUid();
                    arrayOfObject[2] = context.getPackageName();
                    int m = (Integer) method.invoke(manager, arrayOfObject);
                    return m == AppOpsManager.MODE_ALLOWED;
                } catch (Exception e) {
                    Log.e("MiuiUtils", Log.getStackTraceString(e));
                }
                return false;

            } else if (AppUtils.isFlymeDevice()) {
                return checkMeizuOp(context);
            } else if (Build.MANUFACTURER.contains("HUAWEI")) {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                try {
                    Class[] arrayOfClass = new Class[3];
                    arrayOfClass[0] = Integer.TYPE;
                    arrayOfClass[1] = Integer.TYPE;
                    arrayOfClass[2] = String.class;
                    Method method = AppOpsManager.class.getDeclaredMethod("checkOp", arrayOfClass);
                    Object[] arrayOfObject = new Object[3];
                    arrayOfObject[0] = 24;
                    arrayOfObject[1] = Binder.getCallingUid();
                    arrayOfObject[2] = context.getPackageName();
                    int m = (Integer) method.invoke(manager, arrayOfObject);
                    return m == AppOpsManager.MODE_ALLOWED;
                } catch (Exception e) {
                    Log.e("HuaweiUtils", Log.getStackTraceString(e));
                }
                return false;
            } else if (AppUtils.isQikuDevice()) {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                try {
                    Class[] arrayOfClass = new Class[3];
                    arrayOfClass[0] = Integer.TYPE;
                    arrayOfClass[1] = Integer.TYPE;
                    arrayOfClass[2] = String.class;
                    Method method = AppOpsManager.class.getDeclaredMethod("checkOp", arrayOfClass);
                    Object[] arrayOfObject = new Object[3];
                    arrayOfObject[0] = 24;
                    arrayOfObject[1] = Binder.getCallingUid();
                    arrayOfObject[2] = context.getPackageName();
                    int m = (Integer) method.invoke(manager, arrayOfObject);
                    return m == AppOpsManager.MODE_ALLOWED;
                } catch (Exception e) {
                    Log.e("QikuUtils", Log.getStackTraceString(e));
                }
                return false;
            } else if (AppUtils.isOppoDevice()) {

                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                try {
                    Class[] arrayOfClass = new Class[3];
                    arrayOfClass[0] = Integer.TYPE;
                    arrayOfClass[1] = Integer.TYPE;
                    arrayOfClass[2] = String.class;
                    Method method = AppOpsManager.class.getDeclaredMethod("checkOp", arrayOfClass);
                    Object[] arrayOfObject = new Object[3];
                    arrayOfObject[0] = 24;
                    arrayOfObject[1] = Binder.getCallingUid();
                    arrayOfObject[2] = context.getPackageName();
                    int m = (Integer) method.invoke(manager, arrayOfObject);
                    return m == AppOpsManager.MODE_ALLOWED;
                } catch (Exception e) {
                    Log.e("OppoUtils", Log.getStackTraceString(e));
                }
                return false;
            }
        } else if (AppUtils.isFlymeDevice()) {
            return checkMeizuOp(context);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The reflective call matches the public Settings.canDrawOverlays(Context). A
                // static method takes a null receiver, and the boxed Boolean result is unboxed by
                // the cast.
                Method method = null;
                try {
                    method = Settings.class.getDeclaredMethod("canDrawOverlays", Context.class);
                    return (boolean) method.invoke(null, context);
                } catch (Exception e) {
                    Log.e("FloatWindowManager", Log.getStackTraceString(e));
                }
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Runs the same reflective checkOp call as the ROM branches of canDrawOverlays, with the same
     * op code, uid and package. Only MODE_ALLOWED gives true. Any reflection or invocation failure
     * is logged under its own tag and gives false.
     */
    public static boolean checkMeizuOp(Context context) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Class[] arrayOfClass = new Class[3];
            arrayOfClass[0] = Integer.TYPE;
            arrayOfClass[1] = Integer.TYPE;
            arrayOfClass[2] = String.class;
            Method method = AppOpsManager.class.getDeclaredMethod("checkOp", arrayOfClass);
            Object[] arrayOfObject = new Object[3];
            arrayOfObject[0] = 24;
            arrayOfObject[1] = Binder.getCallingUid();
            arrayOfObject[2] = context.getPackageName();
            int m = (Integer) method.invoke(manager, arrayOfObject);
            return m == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.e("MeizuUtils", Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * The action string is read by reflection, so a missing constant surfaces as
     * NoSuchFieldException to the caller rather than being handled here. FLAG_ACTIVITY_NEW_TASK
     * lets a non-Activity context start the screen. The package: URI scopes the settings page to
     * this app.
     */
    public static void openOverlaySettings(Context context) throws NoSuchFieldException, IllegalAccessException {
        Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
        String action = field.get(null).toString();
        Intent intent = new Intent(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY, which limits matches to
     * activities that accept CATEGORY_DEFAULT, the same set startActivity can reach. Same logic as
     * canResolveIntent.
     */
    public static boolean canHandleIntent(Intent intent, Context context) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static Uri getFileUri(File file) {
        Context context = AppContext.instance.context;
        Uri uri;
        if (!AppUtils.isAndroidNOrLater()) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(context, "com.brivanix.kuaibao.gp.files", file);
        }
        return uri;
    }

    /**
     * Under one minute gives a localized string resource. Otherwise the result is [HH:]MM:SS with
     * each part zero-padded to two digits, and the hour part is left out when it is zero. Example:
     * 3,725,000 ms gives secTotal 3725, hour 1 ("01:"), secLeft 125, min 2 ("02:"), sec 5, so
     * "01:02:05". 65,000 ms gives "01:05". Hours of 100 or more print in full.
     */
    public static String formatElapsedTime(long elapsed) {
        Context context = AppContext.instance.context;
        String text;
        if (elapsed < DateUtils.MINUTE_IN_MILLIS) {
            text = context.getString(R.string.less_than_one_minute);
        } else {
            text = "";
            long secTotal = elapsed / 1000;
            long hour = secTotal / 3600;
            if (hour > 0) {
                if (hour < 10) {
                    text += "0";
                }
                text += String.valueOf(hour) + ":";
            }
            long secLeft = secTotal - hour * 3600;
            long min = secLeft / 60;
            if (min < 10) {
                text += "0";
            }
            text += String.valueOf(min) + ":";

            long secSec = secLeft - min * 60;
            if (secSec < 10) {
                text += "0";
            }
            text += String.valueOf(secSec);
        }
        return text;
    }

    /**
     * Date only, in "yyyy-MM-dd" with the default locale and time zone.
     */
    public static String formatDate(long time) {
        return formatDateWith("yyyy-MM-dd", new Date(time));
    }

    /**
     * Same as formatDateWith, but takes epoch milliseconds instead of a Date.
     */
    public static String formatTimestampWith(String format, long timestamp) {
        return formatDateWith(format, new Date(timestamp));
    }

    /**
     * A new SimpleDateFormat is built on every call. SimpleDateFormat is not thread-safe, so no
     * instance is ever shared between threads. The default locale affects month and day names and,
     * in some locales, the digits.
     */
    public static String formatDateWith(String format, Date date) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * 24-hour "HH:mm" in the device's current time zone.
     */
    public static String formatHourMinute(long time) {
        return formatDateWith("HH:mm", new Date(time));
    }

    /**
     * Moves the calendar back offset days by setting DAY_OF_YEAR. Calendar is lenient by default,
     * so values below 1 roll into the previous year: offset 1 on January 1 gives "12.31". A
     * negative offset moves forward. The SimpleDateFormat here takes no locale argument, so it
     * uses the default locale.
     */
    public static String formatDateOffset(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - offset);
        Date date = calendar.getTime();
        return new SimpleDateFormat("MM.dd").format(date);
    }

    /**
     * Picks "yyyy-MM-dd HH:mm", or "yyyy-MM-dd" when excludeTime is set. A formatting exception is
     * printed and the method returns "" rather than throwing.
     */
    public static String formatDateTime(long timestamp, boolean excludeTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        if (excludeTime) {
            format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }
        String result = "";
        try {
            Date date = new Date(timestamp);
            result = format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Timestamps before local midnight today use "MM-dd HH:mm EEE", with the weekday name in the
     * default locale. Later ones use the locale's short time format, which can be 12-hour or
     * 24-hour depending on locale. Timestamps after now still count as today.
     */
    public static String formatDateTimeShort(long date) {
        Date d = new Date(date);
        if (date < getTodayStartMillis()) {
            return formatDateWith("MM-dd HH:mm EEE", d);
        }
        java.text.DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        return df.format(d);
    }

    /**
     * Today gives only the locale's short time. Earlier days put "MM-dd" and two spaces in front
     * of that same time text, so both cases show the time in the same style.
     */
    public static String formatDateTimeWithTime(long date) {
        Date d = new Date(date);
        java.text.DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        String time = df.format(d);
        if (date < getTodayStartMillis()) {
            return formatDateWith("MM-dd", d) + "  " + time;
        } else {
            return time;
        }
    }

    /**
     * Local midnight at the start of today.
     */
    public static long getTodayStartMillis() {
        // formatDateTimeShort and formatDateTimeWithTime both compare against this value to decide
        // whether a timestamp is today. All four sub-day fields are cleared so the cutoff falls
        // exactly on midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Converts milliseconds to whole minutes, dropping any remainder. Under 60 minutes gives
     * "Nmin"; otherwise "XhYmin". Locale.ROOT keeps the digits ASCII. Examples: 5,400,000 ms is 90
     * min, giving "1h30min"; 59,999 ms gives "0min"; 3,600,000 ms gives "1h0min".
     */
    public static String formatDuration(long diff) {
        diff = diff / 1000 / 60;
        String s;
        if (diff < 60) {
            s = diff + "min";
        } else {
            s = String.format(Locale.ROOT, "%dh%dmin", diff / 60, diff % 60);
        }
        return s;
    }

    /**
     * A time strictly between today's start and end markers uses "HH:mma", with the AM/PM marker
     * after the time. Other dates are formatted by year: a different calendar year from now gives
     * "yyyy/MM/dd", the same year gives "MM/dd HH:mm". The locale comes from the resources'
     * configuration, not Locale.getDefault().
     */
    public static String formatSmartDate(Date date) {
        long time = date.getTime();
        //同一天
        Calendar cCurrent = Calendar.getInstance();
        cCurrent.set(Calendar.HOUR_OF_DAY, 0);
        cCurrent.set(Calendar.MINUTE, 0);
        long timeTodayBegin = cCurrent.getTimeInMillis();
        cCurrent.set(Calendar.HOUR_OF_DAY, 23);
        cCurrent.set(Calendar.MINUTE, 59);
        long timeTodayEnd = cCurrent.getTimeInMillis();
        String format;
        if (time > timeTodayBegin && time < timeTodayEnd) {
            Calendar cBeginTime = GregorianCalendar.getInstance();
            cBeginTime.setTime(date);
            format = "HH:mma";
        } else {
            Calendar cYesterday = Calendar.getInstance();
            cYesterday.add(Calendar.DAY_OF_MONTH, -1);
            cYesterday.set(Calendar.HOUR_OF_DAY, 0);
            cYesterday.set(Calendar.MINUTE, 0);
            cYesterday.getTimeInMillis();
            cYesterday.set(Calendar.HOUR_OF_DAY, 23);
            cYesterday.set(Calendar.MINUTE, 59);
            long timeYesterdayEnd = cYesterday.getTimeInMillis();
            if (time > timeYesterdayEnd && time < 0L) {
                format = "MM/dd HH:mm";
            } else {
                // Only the calendar year is compared. A timestamp from last December seen in
                // January therefore gets the full "yyyy/MM/dd" form, even though it is only days
                // old.
                Calendar calendar = Calendar.getInstance();
                int currentYear = calendar.get(Calendar.YEAR);
                calendar.setTime(new Date(time));
                int selectedYear = calendar.get(Calendar.YEAR);
                if (currentYear != selectedYear) {
                    format = "yyyy/MM/dd";
                } else {
                    format = "MM/dd HH:mm";
                }
            }
        }

        Locale locale = getResources().getConfiguration().locale;
        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        String timeString = formatter.format(date);

        return timeString;
    }

    /**
     * The text is stored under the app's private files directory. Any exception is printed and
     * swallowed, so the caller gets no sign of failure. getBytes with no charset uses the platform
     * default, which readFileText uses for decoding as well.
     */
    public static void writeFileText(Context context, String fileName, String s) {
        String path = context.getFilesDir().getAbsolutePath();
        File file0 = new File(path, fileName);
        byte[] buffer = s.getBytes();
        int len = buffer.length;
        try {
            // The bytes go to a sibling path with ".a" appended and are then renamed onto the
            // target name, so the target is replaced in one step rather than rewritten in place.
            // mkdirs followed by delete leaves any parent directories in place and clears whatever
            // was left at the temporary path.
            File file = new File(file0.getAbsolutePath() + ".a");
            file.mkdirs();
            file.delete();
            FileOutputStream outStream = new FileOutputStream(file);
            outStream.write(buffer, 0, len);
            outStream.close();
            file.renameTo(file0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file does not exist or any exception occurs. An existing empty file
     * gives "". The bytes are decoded with the platform default charset, matching writeFileText.
     */
    public static String readFileText(Context context, String fileName) {
        String path = context.getFilesDir().getAbsolutePath();
        File file = new File(path, fileName);
        String s = null;
        try {
            if (file.exists()) {
                FileInputStream inStream = new FileInputStream(file);
                int len = inStream.available();
                byte[] buffer = new byte[len];
                inStream.read(buffer, 0, len);

                inStream.close();
                s = new String(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return s;
    }

    /**
     * Returns false unless the caller holds a write grant on the URI. It then reads the MIME type
     * and the document flags in two separate queries. An empty MIME type gives false. Otherwise it
     * returns true if the document supports delete, if it is a directory that supports create, or
     * if it supports write. Example: a plain file whose only flag is FLAG_SUPPORTS_WRITE returns
     * true; a directory with none of those flags returns false.
     */
    public static boolean isDocumentDirectory(Context context, Uri documentUri) {

        int permFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        if (context.checkCallingOrSelfUriPermission(documentUri, permFlags) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String mimeType = null;
        Cursor cursor = null;
        final ContentResolver resolver = context.getContentResolver();
        try {
            cursor = resolver.query(documentUri, new String[]{
                    DocumentsContract.Document.COLUMN_MIME_TYPE
            }, null, null, null);

            // A null cursor throws a NullPointerException here, which the catch logs, so mimeType
            // stays null and the method returns false.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                mimeType = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w("DmDocumentFile", "Failed query: " + e);
        } finally {
            closeQuietly(cursor);
        }
        int flags = 0;
        {
            final ContentResolver resolver1 = context.getContentResolver();
            try {
                cursor = resolver1.query(documentUri, new String[]{
                        DocumentsContract.Document.COLUMN_FLAGS
                }, null, null, null);

                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    // The flags column is read as a long and cast to int. The Document flag
                    // constants tested below all fit in the low 32 bits.
                    flags = (int) cursor.getLong(0);
                }
            } catch (Exception e) {
                Log.w("DmDocumentFile", "Failed query: " + e);
            } finally {
                closeQuietly(cursor);
            }
        }
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        } else if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        } else if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)
                && (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
            return true;
        } else {
            return !TextUtils.isEmpty(mimeType) && (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
        }
    }

    /**
     * Layout is text1, a line break, an empty line, then text2. The span starts at the second
     * newline, so the blank line and text2 both take text2Color and text2Size. Because spans use
     * INCLUSIVE_EXCLUSIVE, text inserted at the start of the span would pick up the style.
     * text2Size is in pixels, since that is the unit of the one-argument AbsoluteSizeSpan
     * constructor, and 0 keeps the TextView's own size.
     */
    public static void setTwoLineText(TextView textView, String text1, String text2, int text2Color, int text2Size) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(text1);
        builder.append("\n");
        int start = builder.length();

        builder.append("\n");
        builder.append(text2);

        builder.setSpan(new ForegroundColorSpan(text2Color), start, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (text2Size != 0) {
            builder.setSpan(new AbsoluteSizeSpan(text2Size), start, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        textView.setText(builder);
    }

    /**
     * Does nothing when no activity is current or AppContext.activityCount is not positive, so
     * background work cannot toast with no activity on screen. On the main thread it shows the
     * toast at once. On any other thread it posts a ToastRunnable through the current activity's
     * runOnUiThread, because Toast must be created on a thread with a Looper.
     */
    public static void showToast(String message, int duration) {
        Activity activity = AppContext.currentActivity;
        if (activity == null || AppContext.activityCount <= 0) {
            return;
        }
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (isMainThread) {
            Toast toast = Toast.makeText(activity, message, duration);
            toast.show();
        } else {
            activity.runOnUiThread(new ToastRunnable(activity, message, duration));
        }
    }

    /**
     * Looks up the string with the application context, then goes through showToast, so the same
     * background and thread rules apply.
     */
    public static void showShortToast(int stringId) {
        Context context = AppContext.instance.context;

        showToast(context.getString(stringId), Toast.LENGTH_SHORT);
    }

    /**
     * Same path as showShortToast but with LENGTH_LONG. The longer time on screen is the only
     * difference.
     */
    public static void showErrorToast(int stringId) {
        Context context = AppContext.instance.context;

        showToast(context.getString(stringId), Toast.LENGTH_LONG);
    }

    /**
     * Centered long toast with a custom layout whose root view must be a TextView, because of the
     * casts below. A non-zero stringId wins over message. Unlike showToast it neither switches
     * threads nor checks for a current activity, so callers must already be on a Looper thread,
     * normally the main thread.
     */
    public static void showCustomToast(String message, int stringId) {
        Context context = AppContext.instance.context;
        Toast toast = new Toast(context);

        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        if (stringId != 0) {
            ((TextView) view).setText(stringId);
        } else {
            ((TextView) view).setText(message);
        }
        toast.setView(view);
        toast.show();
    }

    /**
     * A missing file, or a null name, shows an error toast. The extension, lowercased after the last dot, picks the
     * mime type. Directories and names without a dot use "", and the type stays null when the map
     * has no entry.
     */
    public static void openFile(String filename) {
        File file = filename == null ? null : new File(filename);
        if (file == null || !file.exists()) {
            AppUtils.showErrorToast(R.string.comm_file_not_exits);
            return;
        }
        Uri uri = AppUtils.getFileUri(file);
        String ext = "";
        if (file.isFile()) {
            String name = file.getName();
            int pos = name.lastIndexOf('.');
            if (pos != -1) {
                ext = name.substring(pos + 1);
            } else {
                ext = "";
            }
        }
        // The map is keyed by lowercase extension, e.g. "Report.PDF" looks up "pdf". A missing key
        // gives a null type, and setDataAndType then leaves the intent with only the data URI.
        String type = CategoryUtil.mimeTypes.get(ext.toLowerCase(Locale.getDefault()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!AppUtils.isAndroidNOrLater()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(uri, type);
        // resolveActivity uses the application context's PackageManager. If no app matches, an
        // error toast is shown. If one matches but no activity is current, nothing happens and no
        // message appears.
        if (intent.resolveActivity(AppContext.context.getPackageManager()) != null) {
            if (AppContext.currentActivity != null) {
                AppContext.currentActivity.startActivity(intent);
            }
        } else {
            AppUtils.showErrorToast(R.string.comm_no_app_to_open_file);
        }
    }

    /**
     * The preference helpers all open the named file in MODE_PRIVATE. The put helpers use apply(),
     * which updates the in-memory copy at once and writes to disk in the background, so a
     * following get in the same process already sees the new value.
     */
    public static void putStringPref(Context context, String name, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).apply();
    }

    public static String getStringPref(Context context, String name, String key, String defStr) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs.getString(key, defStr);
    }

    public static void putIntPref(Context context, String name, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        prefs.edit().putInt(key, value).apply();
    }

    public static int getIntPref(Context context, String name, String key, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs.getInt(key, defValue);
    }

    /**
     * Bitwise OR into the stored int, with a missing key read as 0. Example: stored 0b0101 with
     * value 0b0010 stores 0b0111. Bits can only be set here, never cleared; clearing needs
     * putIntPref.
     */
    public static void orIntPref(Context context, String name, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        int oldValue = prefs.getInt(key, 0);
        int newValue = oldValue | value;
        prefs.edit().putInt(key, newValue).apply();
    }

    public static void putBoolPref(Context context, String name, String key, boolean boolVal) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, boolVal).apply();
    }

    public static boolean getBoolPref(Context context, String name, String key, boolean boolVal) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, boolVal);
    }

    public static void putLongPref(Context context, String name, String key, long longVal) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        prefs.edit().putLong(key, longVal).apply();
    }

    public static long getLongPref(Context context, String name, String key, long defValue) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs.getLong(key, defValue);
    }

    /**
     * The process suffix is the text after the first ':' in the process name. The main process has
     * no colon, so procName stays null. Examples: "pkg" gives null and logs, "pkg:core" gives
     * "core" and logs, "pkg:push" gives "push" and leaves Logger unchanged. When disabled, the log
     * directory is set to null in every process. AppContext.getProcessName must not return null
     * here.
     */
    public static void setupLogging(Context context, boolean enable) {
        String procName = null;
        if (enable) {

            String name = AppContext.getProcessName();
            int pos = name.indexOf(":");
            if (pos != -1) {
                procName = name.substring(pos + 1);
            }
            // only the main and the core process write log files
            if (procName == null || procName.isEmpty() || procName.equals("core")) {
                Logger.setLogDir(context.getExternalFilesDir("Log"), procName);
            }
        } else {
            Logger.setLogDir(null, null);
        }
    }

    /**
     * Throws IllegalStateException unless the current thread's Looper is the handler's Looper. The
     * message names both threads, or "null current looper" when the calling thread has no Looper
     * at all.
     */
    public static void checkHandlerThread(@RecentlyNonNull Handler handler) {
        Looper looper = Looper.myLooper();
        if (looper != handler.getLooper()) {
            String currentName;
            if (looper != null) {
                currentName = looper.getThread().getName();
            } else {
                currentName = "null current looper";
            }
            String handlerName = handler.getLooper().getThread().getName();
            throw new IllegalStateException("Must be called on " + handlerName + " thread, but got " + currentName + ".");
        }
    }

    /**
     * Runs the getprop shell command and returns its first output line. An unset property usually
     * yields an empty string, or null when getprop prints nothing. An IOException is logged and
     * gives null. Callers test the result with TextUtils.isEmpty, so null and "" are handled the
     * same way.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Log.e("RomUtils", "Unable to read sysprop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("RomUtils", "Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }

    /**
     * Zero or negative ids give "" instead of a Resources lookup that would throw. Positive ids
     * that do not exist still throw Resources.NotFoundException.
     */
    public static String getStringOrEmpty(int resId) {
        if (resId > 0) {
            return getResources().getString(resId);
        }
        return "";
    }

    public static boolean isAndroidMOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroidNOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * A "usb:" prefix gives a UsbFile. A path on a volume known to StorageRegistry gives a
     * VolumeFile built from the canonical path, falling back to the absolute path if
     * canonicalisation throws. Any other path comes back as a plain File.
     */
    public static File resolveFile(String filename) {
        if (filename.startsWith("usb:")) {
            return new UsbFile(filename);
        }

        File file = new File(filename);
        StorageVolume vol = StorageRegistry.getInstance().getVolumeFor(file);
        if (vol == null) {
            return file;
        }
        String path = null;
        try {
            path = file.getCanonicalPath();
        } catch (Exception e) {
            path = file.getAbsolutePath();
        }
        return new VolumeFile(path, vol);
    }

    /**
     * Punctuation allowed in generated short names. isSafeChar accepts these together with ASCII
     * digits and uppercase letters.
     */
    private static final char[] CHARS = {
            '\'', '$', '%', '-', '_', '@', '~', '`', '!', '(', ')', '{', '}', '^', '#', '&'
    };

    /**
     * Lowercase letters, spaces, dots and all non-ASCII characters are unsafe. Callers therefore
     * uppercase names first, as generateFileNameEntry does, or every lowercase letter turns into
     * '_'.
     */
    public static boolean isSafeChar(char c) {
        for (char val : CHARS) {
            if (c == val) {
                return true;
            }
        }
        if (c >= '0' && c <= '9') {
            return true;
        }
        if (c >= 'A' && c <= 'Z') {
            return true;
        }
        return false;
    }

    /**
     * True as soon as one character fails isSafeChar. An empty string returns false.
     */
    public static boolean containsInvalidChar(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (!isSafeChar(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the length the same, replacing each unsafe character with '_'. Example: "A+B" gives
     * "A_B", and "ab" gives "__".
     */
    public static String replaceInvalidChars(String s) {
        int len = s.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (isSafeChar(c)) {
                sb.append(c);
            } else {
                sb.append("_");
            }
        }
        return sb.toString();
    }

    /**
     * Probes with a timestamp-named file. If one already exists, the result is whether it can be
     * deleted. Otherwise the result is whether createNewFile succeeds, and the finally block
     * removes the probe either way. An IOException, for example from a missing directory, gives
     * false.
     */
    public static boolean isDirectoryWritable(String dir) {
        String testName = "_ud_" + System.currentTimeMillis() + "_ud";
        File f = new File(dir, testName);
        if (f.exists()) {
            return f.delete();
        }
        try {
            return f.createNewFile();
        } catch (IOException e) {
        } finally {
            if (f.exists()) {
                f.delete();
            }
        }
        return false;
    }

    /**
     * Builds an 8-character short name: a 2-character base, 4 hex digits, '~' and a digit, plus a
     * 3-character extension. The path is uppercased and trimmed, leading dots and all spaces are
     * removed, and the name is split at the last dot. The extension is cut to 3 characters and
     * unsafe characters become '_'. The base is padded with '_' or cut to exactly 2 characters,
     * and the extension is padded with '0' to 3. Example: "my file.txt" becomes "MYFILE.TXT", then
     * base "MY", extension "TXT", first candidate "MY0000~0".
     */
    public static FileNameEntry generateFileNameEntry(String path, Collection<FileNameEntry> list) {
        String s = path.toUpperCase(Locale.ROOT).trim();
        int start = 0;
        while (start < s.length() && s.charAt(start) == '.') {
            start++;
        }

        s = s.substring(start);
        s = s.replace(" ", "");

        String fn = "";
        String ext = "";
        int pos = s.lastIndexOf(".");
        if (pos != -1) {
            fn = s.substring(0, pos);
            ext = s.substring(pos + 1);
            if (ext.length() > 3) {
                ext = ext.substring(0, 3);
            }
        } else {
            fn = s;
        }

        if (containsInvalidChar(fn)) {
            fn = replaceInvalidChars(fn);
        }

        if (containsInvalidChar(ext)) {
            ext = replaceInvalidChars(ext);
        }

        // Base length rules by example: "" gives "__", "A" gives "A_", "README" gives "RE".
        // Extension rules: none gives "000", "C" gives "C00", "MD" gives "MD0".
        if (fn.length() == 0) {
            fn = "__";
        } else if (fn.length() == 1) {
            fn = fn + "_";
        } else if (fn.length() == 2) {
            // do nothing.
        } else if (fn.length() > 2) {
            fn = fn.substring(0, 2);
        }
        if (ext.length() == 0) {
            ext = "000";
        } else if (ext.length() == 1) {
            ext = ext + "00";
        } else if (ext.length() == 2) {
            ext = ext + "0";
        }

        FileNameEntry ret = new FileNameEntry(fn + "0000~0", ext);
        String hex = "0000";
        int tail = 0;
        // Each candidate is compared case-insensitively against every entry in the list. On a
        // collision the 4-digit hex counter goes up (0000, 0001 ... ffff). When incrementHex
        // overflows, the tail digit goes up and the counter restarts at 0000. Once tail would
        // reach 10 the loop stops and returns the last candidate built. The hex digits come out in
        // lowercase.
        for (; hex != null && tail < 10; ) {
            boolean exist = false;
            for (FileNameEntry e : list) {
                if (e.getShortName().equalsIgnoreCase(ret.getShortName())) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                String h = incrementHex(hex, 4);
                if (h != null) {
                    hex = h;
                } else {
                    tail++;
                    if (tail >= 10) {
                        return ret;
                    }
                    hex = "0000";
                }
                ret = new FileNameEntry(fn + hex + "~" + tail, ext);
            } else {
                return ret;
            }
        }

        return ret;
    }

    /**
     * Parses s as hex, adds one and left-pads with '0' to width. Returns null when the result
     * needs more than width digits. Examples with width 4: "00ff" gives "0100", "ffff" gives null.
     * Long.toHexString yields lowercase letters, and a string that is not valid hex throws
     * NumberFormatException.
     */
    public static String incrementHex(String s, int width) {
        long val = Long.parseLong(s, 16);
        String next = Long.toHexString(val + 1);
        if (next.length() <= width) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < width - next.length(); i++) {
                sb.append("0");
            }
            return sb.toString() + next;
        }
        return null;
    }

    /**
     * Two lowercase hex characters per byte. The & 0xFF mask stops sign extension, so (byte) -1
     * becomes "ff" rather than "ffffffff". An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder s = new StringBuilder("");
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                // pad to two digits
                hex = '0' + hex;
            }
            s.append(hex);
        }
        return s.toString();
    }

    /**
     * Hashes the bytes of src in the platform default charset and returns 32 lowercase hex
     * characters. It returns null only if the digest cannot be obtained. A null src throws before
     * the try block.
     */
    public static String md5Hex(String src) {
        byte[] bytes = src.getBytes();
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes, 0, bytes.length);
            byte[] digest = md.digest();
            char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            char str[] = new char[digest.length * 2];
            int k = 0;
            for (byte value : digest) {
                // For a negative byte, >> 4 sign-extends, but & 0xf keeps only the high nibble.
                // Example: (byte) 0xAB is -85; -85 >> 4 is 0xFFFFFFFA, and & 0xf gives 0xA, so the
                // output is "ab".
                str[k++] = HEX_DIGITS[value >> 4 & 0xf];
                str[k++] = HEX_DIGITS[value & 0xf];
            }
            result = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns after a toast if the app is not installed. Otherwise the send runs on a new
     * single-thread executor created for each call and shut down once the send ends.
     */
    public static void shareToWeChat(WXMediaMessage.IMediaObject mediaObject, String title, String message, Bitmap thumbBmp, String thumbPath, int scene, String typeid) {
        Context context = AppContext.context;

        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        boolean installed = api.isWXAppInstalled();
        if (!installed) {
            AppUtils.showToast(context.getResources().getString(R.string.share_no_wx), Toast.LENGTH_LONG);
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // All arguments go to ShareRunnable, which does the sending off the calling thread.
        // shutdown() lets that one queued task finish and then lets the thread end, so no executor
        // is left running.
        executor.execute(new ShareRunnable(mediaObject, title, message, typeid, scene, thumbBmp, api, thumbPath, context));
        executor.shutdown();

    }

    /**
     * friend true sends to a chat session (WXSceneSession), false posts to the timeline. A null
     * url passes a null media object on unchanged. The thumbnail comes only from thumbPath, since
     * the Bitmap argument is null.
     */
    public static void shareWebpage(String url, String title, String message, String thumbPath, boolean friend) {
        WXWebpageObject webpage = null;
        if (url != null) {
            webpage = new WXWebpageObject(url);
        }

        shareToWeChat(webpage, title, message, null, thumbPath, friend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, "webpage");
    }

    /**
     * Same test as canHandleIntent: true when at least one activity matches with
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean canResolveIntent(Intent shareIntent, Context applicationContext) {
        return applicationContext.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Takes the stats with foreground time from the past hour and keys them by lastTimeUsed; equal
     * times keep only the later entry. Walking from newest to oldest, it picks the first whose
     * reflected mLastEvent is MOVE_TO_FOREGROUND. If the field is missing, or reading it throws
     * IllegalAccessException, the walk stops and the newest entry is used instead. Returns null
     * when no stats came back.
     */
    public static UsageStats getLastUsedApp(Context context) {
        List<UsageStats> dayStats = getForegroundUsageStats(context, System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS);
        UsageStats lastApp = null;
        if (dayStats != null) {
            TreeMap<Long, UsageStats> sortedMap = new TreeMap<>();
            Iterator<UsageStats> iter = dayStats.iterator();
            while (iter.hasNext()) {
                UsageStats stats = iter.next();
                sortedMap.put(stats.getLastTimeUsed(), stats);
            }
            if (!sortedMap.isEmpty()) {
                Iterator<Long> iterator = sortedMap.navigableKeySet().descendingIterator();
                while (iterator.hasNext()) {
                    UsageStats usage = sortedMap.get(iterator.next());
                    if (lastEventField == null) {
                        try {
                            lastEventField = UsageStats.class.getField("mLastEvent");
                        } catch (NoSuchFieldException e) {
                            break;
                        }
                    }
                    if (lastEventField == null) {
                        continue;
                    }
                    try {
                        int lastEvent = lastEventField.getInt(usage);
                        // skip entries whose last event is not a move to foreground
                        if (lastEvent != UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            continue;
                        }
                        lastApp = usage;
                    } catch (IllegalAccessException e) {
                    }
                    break;
                }
                if (lastApp == null) {
                    lastApp = sortedMap.get(sortedMap.lastKey());
                }
            }
        }
        return lastApp;
    }

    /**
     * Takes a non-empty result for the last minute as evidence of usage access; without that
     * access the query returns no stats. It also gives false when access is granted but no app had
     * foreground time in that minute.
     */
    public static boolean hasUsageAccess(Context context) {
        List<UsageStats> stats = getForegroundUsageStats(context, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        return stats != null && stats.size() != 0;
    }

    /**
     * Queries the window [endTime - duration, endTime] at INTERVAL_BEST and keeps only entries
     * with positive foreground time. Returns null when the service is unavailable or the query is
     * empty. Returns an empty list when every entry had zero foreground time, so callers must
     * check for both.
     */
    public static List<UsageStats> getForegroundUsageStats(Context context, long endTime, long duration) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager != null) {
            List<UsageStats> stats = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_BEST,
                    endTime - duration,
                    endTime);
            if (stats != null && stats.size() > 0) {
                List<UsageStats> finalStats = new ArrayList<>();
                Iterator<UsageStats> iter = stats.iterator();
                while (iter.hasNext()) {
                    UsageStats stats2 = iter.next();
                    long timeInForeground = stats2.getTotalTimeInForeground();
                    if (timeInForeground > 0) {
                        finalStats.add(stats2);
                    }
                }
                return finalStats;
            }
        }
        return null;
    }

    /**
     * Case-insensitive substring guess. Any path containing "usb", "otg" or "udisk" anywhere,
     * including in a folder name, counts.
     */
    public static boolean isUsbPath(String path) {
        String lowerPath = path.toLowerCase();
        return lowerPath.contains("usb") || lowerPath.contains("otg") || lowerPath.contains("udisk");
    }

    /**
     * Returns obj so the check can be used inline in expressions. The message goes through
     * String.valueOf, so a null message gives the text "null".
     */
    @EnsuresNonNull("#1")
    public static <T> T requireNonNull(@RecentlyNonNull T obj, @RecentlyNonNull Object message) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return obj;
    }

    /**
     * Compares the current thread's Looper with the main Looper. A thread with no Looper also
     * fails the check.
     */
    public static void checkMainThread(@RecentlyNonNull String errorMessage) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null first argument with a non-null second is
     * not. Otherwise obj.equals(obj2) decides, so the order of the arguments matters for equals
     * methods that are not symmetric.
     */
    public static boolean objectEquals(Object obj, Object obj2) {
        if (obj == obj2) {
            return true;
        }
        if (obj != null && obj.equals(obj2)) {
            return true;
        }
        return false;
    }

    /**
     * A null array counts as empty and gives false. Elements are compared with objectEquals, so a
     * null value matches a null element.
     */
    public static <T> boolean arrayContains(@RecentlyNonNull T[] array, @RecentlyNonNull T value) {
        int length = array != null ? array.length : 0;
        for (int i = 0; i < length; i++) {
            if (objectEquals(array[i], value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * writeNull decides what a null value writes. When true, an empty header (size 0) is written, which
     * the read helpers return as null. When false, nothing is written for the field.
     */
    public static void writeParcelable(@RecentlyNonNull Parcel out, int id, @RecentlyNonNull Parcelable parcelable, int parcelableFlags, boolean writeNull) {
        // The null check is needed because callers may pass null despite the annotation.
        if (parcelable == null) {
            if (writeNull) {
                writeHeader(out, id, 0);
            }
            return;
        }
        // The content is framed by beginObjectHeader and finishObjectHeader, so its length is
        // filled in after writeToParcel has written it.
        int beginObjectHeader = beginObjectHeader(out, id);
        parcelable.writeToParcel(out, parcelableFlags);
        finishObjectHeader(out, beginObjectHeader);
    }

    /**
     * Writes id with the upper 16 bits all set, the marker for an extended header, then a 0
     * placeholder for the size. It returns the position just after the placeholder, where the
     * content starts. Example: id 2 writes 0xFFFF0002. Ids above 16 bits would overlap the marker.
     */
    public static int beginObjectHeader(Parcel parcel, int id) {
        parcel.writeInt(id | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * start must be the value beginObjectHeader returned. The method goes back 4 bytes to the
     * placeholder, writes the content length there, then restores the end position. Example: start
     * 108 and position 140 write 32 at offset 104.
     */
    public static void finishObjectHeader(Parcel parcel, int start) {
        int dataPosition = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(dataPosition - start);
        parcel.setDataPosition(dataPosition);
    }

    /**
     * Writes a 4-byte placeholder, writes the content, then goes back and replaces the placeholder
     * with the content's byte length. The element ends up as [length][content]. The typed array
     * and list writers write a lone 0 for a null element instead.
     */
    public static <T extends Parcelable> void writeNestedParcelable(Parcel out, T parcelable, int parcelableFlags) {
        int dataPosition = out.dataPosition();
        out.writeInt(1);
        int dataPosition2 = out.dataPosition();
        parcelable.writeToParcel(out, parcelableFlags);
        int dataPosition3 = out.dataPosition();
        out.setDataPosition(dataPosition);
        out.writeInt(dataPosition3 - dataPosition2);
        out.setDataPosition(dataPosition3);
    }

    /**
     * A non-null string gets an extended header whose size covers the Parcel string encoding. A
     * null one writes either a size-0 header or nothing, depending on writeNull.
     */
    public static void writeString(@RecentlyNonNull Parcel out, int id, @RecentlyNonNull String v, boolean writeNull) {
        if (v == null) {
            if (writeNull) {
                writeHeader(out, id, 0);
            }

            return;
        }

        int beginObjectHeader = beginObjectHeader(out, id);
        out.writeString(v);
        finishObjectHeader(out, beginObjectHeader);
    }

    /**
     * The size is known to be 4, so a compact one-int header from writeHeader is enough and no
     * back-fill is needed. Null follows the same writeNull rule as the other writers.
     */
    public static void writeFloatObject(@RecentlyNonNull Parcel out, int id, @RecentlyNonNull Float f, boolean writeNull) {
        if (f == null) {
            if (writeNull) {
                writeHeader(out, id, 0);
            }

            return;
        }

        writeHeader(out, id, 4);
        out.writeFloat(f);
    }

    /**
     * The binder object is written inside an extended header, so readStrongBinder can jump past it
     * using the recorded size.
     */
    public static void writeStrongBinder(@RecentlyNonNull Parcel out, int id, @RecentlyNonNull IBinder binder, boolean writeNull) {
        if (binder == null) {
            if (writeNull) {
                writeHeader(out, id, 0);
            }

            return;
        }

        int beginObjectHeader = beginObjectHeader(out, id);
        out.writeStrongBinder(binder);
        finishObjectHeader(out, beginObjectHeader);
    }

    /**
     * Layout inside the header: element count, then each element either as a lone 0 for null or as
     * a length-prefixed nested parcelable. The caller's parcelableFlags reach every element.
     */
    public static <T extends Parcelable> void writeTypedArray(@RecentlyNonNull Parcel out, int id, @RecentlyNonNull T[] arr, int parcelableFlags, boolean writeNull) {
        if (arr == null) {
            if (writeNull) {
                writeHeader(out, id, 0);
            }

            return;
        }

        int beginObjectHeader = beginObjectHeader(out, id);
        int length = arr.length;
        out.writeInt(length);

        for (int i = 0; i < length; i++) {
            T parcelable = arr[i];

            if (parcelable == null) {
                out.writeInt(0);
            } else {
                writeNestedParcelable(out, parcelable, parcelableFlags);
            }
        }

        finishObjectHeader(out, beginObjectHeader);
    }

    /**
     * Same layout as writeTypedArray, but every element is written with flags 0. There is no flags
     * parameter here.
     */
    public static <T extends Parcelable> void writeTypedList(@RecentlyNonNull Parcel out, int id, @RecentlyNonNull List<T> l, boolean writeNull) {
        if (l == null) {
            if (writeNull) {
                writeHeader(out, id, 0);
            }

            return;
        }

        int beginObjectHeader = beginObjectHeader(out, id);
        int size = l.size();
        out.writeInt(size);

        for (int i = 0; i < size; i++) {
            T parcelable = l.get(i);

            if (parcelable == null) {
                out.writeInt(0);
            } else {
                writeNestedParcelable(out, parcelable, 0);
            }
        }

        finishObjectHeader(out, beginObjectHeader);
    }

    /**
     * Sizes below 65535 fit in one int, with the size in the high 16 bits and the id in the low
     * 16. Example: id 3 and size 4 give 0x00040003. A value of 0xFFFF in the high half is kept as
     * the marker for an extended header, so sizes of 65535 or more take the extended form followed
     * by a separate size int.
     */
    public static void writeHeader(Parcel parcel, int id, int size) {
        if (size >= 65535) {
            parcel.writeInt(id | -65536);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(size << 16 | id);
        }
    }

    /**
     * Reverses writeHeader and beginObjectHeader. If the high 16 bits are not all set, the size is
     * the high half: 0x00040003 gives 4. Otherwise the size is the next int in the parcel, which
     * this call consumes, so the parcel must be positioned right after the header.
     */
    public static int readHeaderSize(Parcel parcel, int header) {
        if ((header & -65536) != -65536) {
            return (header >> 16) & 65535;
        }
        return parcel.readInt();
    }

    /**
     * Reads the size, consuming the extra int for extended headers, and throws ParseException on
     * mismatch. Fixed-width readers call it first, so a wrongly sized field fails before any value
     * is read.
     */
    public static void enforceSize(Parcel parcel, int header, int expectedSize) {
        int size = readHeaderSize(parcel, header);
        if (size != expectedSize) {
            StringBuilder sb = new StringBuilder(46);
            sb.append("Expected size ");
            sb.append(expectedSize);
            sb.append(" got ");
            sb.append(size);
            sb.append(" (0x");
            sb.append(Integer.toHexString(size));
            sb.append(")");
            throw new ParseException(sb.toString(), parcel);
        }
    }

    /**
     * Leaves the parcel just past the field's content. It works for both header forms because
     * readHeaderSize has already consumed any extended size int.
     */
    public static void skipField(@RecentlyNonNull Parcel parcel, int header) {
        parcel.setDataPosition(parcel.dataPosition() + readHeaderSize(parcel, header));
    }

    /**
     * Reads the object header and returns the end position of the object. The low 16 bits must
     * equal the expected object-header constant. The end is start plus size, and it must not wrap
     * below start or pass dataSize. Example: content starting at 8 with size 40 gives end 48,
     * valid only if dataSize is at least 48.
     */
    public static int readObjectHeader(@RecentlyNonNull Parcel parcel) {
        int header = parcel.readInt();
        int readHeaderSize = readHeaderSize(parcel, header);
        int dataPosition = parcel.dataPosition();
        if ((65535 & header) != 20293) {
            String valueOf = String.valueOf(Integer.toHexString(header));
            throw new ParseException(valueOf.length() != 0 ? "Expected object header. Got 0x".concat(valueOf) : new String("Expected object header. Got 0x"), parcel);
        }
        int end = readHeaderSize + dataPosition;
        if (end < dataPosition || end > parcel.dataSize()) {
            StringBuilder sb = new StringBuilder(54);
            sb.append("Size read is invalid start=");
            sb.append(dataPosition);
            sb.append(" end=");
            sb.append(end);
            throw new ParseException(sb.toString(), parcel);
        }
        return end;
    }

    /**
     * Call after reading all fields of an object, passing the end returned by readObjectHeader.
     * Stopping short of end throws just as overrunning it does.
     */
    public static void enforceNoOverread(@RecentlyNonNull Parcel parcel, int end) {
        int dataPosition = parcel.dataPosition();
        if (dataPosition != end) {
            StringBuilder sb = new StringBuilder(37);
            sb.append("Overread allowed size end=");
            sb.append(end);
            throw new ParseException(sb.toString(), parcel);
        }
    }

    /**
     * Booleans are stored as a 4-byte int, and any non-zero value reads as true.
     */
    public static boolean readBoolean(@RecentlyNonNull Parcel parcel, int header) {
        enforceSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    /**
     * Bytes are also stored in 4-byte slots, and only the low 8 bits are kept: an int of 0x1FF
     * reads as (byte) 0xFF, which is -1.
     */
    public static byte readByte(@RecentlyNonNull Parcel parcel, int header) {
        enforceSize(parcel, header, 4);
        return (byte) (parcel.readInt() & 255);
    }

    /**
     * Doubles must have exactly 8 bytes of content, checked before reading.
     */
    public static double readDouble(@RecentlyNonNull Parcel parcel, int header) {
        enforceSize(parcel, header, 8);
        return parcel.readDouble();
    }

    /**
     * Requires size 4. Unlike readFloatObject, a size-0 null marker is rejected here with a
     * ParseException.
     */
    public static float readFloat(@RecentlyNonNull Parcel parcel, int header) {
        enforceSize(parcel, header, 4);
        return parcel.readFloat();
    }

    /**
     * Requires size 4; any other size throws ParseException before the int is read.
     */
    public static int readInt(@RecentlyNonNull Parcel parcel, int header) {
        enforceSize(parcel, header, 4);
        return parcel.readInt();
    }

    /**
     * Requires size 8, matching a Parcel long.
     */
    public static long readLong(@RecentlyNonNull Parcel parcel, int header) {
        enforceSize(parcel, header, 8);
        return parcel.readLong();
    }

    /**
     * Size 0 is the null marker written when writeNull is true. Any other size must be exactly 4.
     */
    @RecentlyNonNull
    public static Float readFloatObject(@RecentlyNonNull Parcel parcel, int header) {
        // readHeaderSize has already consumed any extended size int, so the float, if present, is
        // the next item in the parcel.
        int size = readHeaderSize(parcel, header);
        if (size == 0) {
            return null;
        }
        checkSize(parcel, size, 4);
        return Float.valueOf(parcel.readFloat());
    }

    /**
     * A size of 0 is the null marker. After reading, the position is set to start plus size, so
     * whatever the read consumed, the next field starts at the recorded boundary. readBundle,
     * readParcelable, readString and the typed readers follow the same pattern.
     */
    @RecentlyNonNull
    public static IBinder readStrongBinder(@RecentlyNonNull Parcel parcel, int header) {
        int readHeaderSize = readHeaderSize(parcel, header);
        int dataPosition = parcel.dataPosition();
        if (readHeaderSize == 0) {
            return null;
        }
        IBinder readStrongBinder = parcel.readStrongBinder();
        parcel.setDataPosition(dataPosition + readHeaderSize);
        return readStrongBinder;
    }

    /**
     * The same check as enforceSize, for callers that have already decoded the size.
     */
    public static void checkSize(Parcel parcel, int size, int expectedSize) {
        if (size != expectedSize) {
            StringBuilder sb = new StringBuilder(46);
            sb.append("Expected size ");
            sb.append(expectedSize);
            sb.append(" got ");
            sb.append(size);
            sb.append(" (0x");
            sb.append(Integer.toHexString(size));
            sb.append(")");
            throw new ParseException(sb.toString(), parcel);
        }
    }

    /**
     * Size 0 gives null. Otherwise the position is reset to start plus size after
     * Parcel.readBundle, so padding or extra bytes in the field are skipped.
     */
    @RecentlyNonNull
    public static Bundle readBundle(@RecentlyNonNull Parcel parcel, int header) {
        int readHeaderSize = readHeaderSize(parcel, header);
        int dataPosition = parcel.dataPosition();
        if (readHeaderSize == 0) {
            return null;
        }
        Bundle readBundle = parcel.readBundle();
        parcel.setDataPosition(dataPosition + readHeaderSize);
        return readBundle;
    }

    /**
     * creator.createFromParcel reads from the current position. The following setDataPosition
     * moves to the recorded end, so a creator that reads less than was written does not throw the
     * following fields out of step.
     */
    @RecentlyNonNull
    public static <T extends Parcelable> T readParcelable(@RecentlyNonNull Parcel parcel, int header, @RecentlyNonNull Parcelable.Creator<T> creator) {
        int readHeaderSize = readHeaderSize(parcel, header);
        int dataPosition = parcel.dataPosition();
        if (readHeaderSize == 0) {
            return null;
        }
        T createFromParcel = creator.createFromParcel(parcel);
        parcel.setDataPosition(dataPosition + readHeaderSize);
        return createFromParcel;
    }

    /**
     * Size 0 gives null, so the empty header written for a null string reads back as null rather
     * than "".
     */
    @RecentlyNonNull
    public static String readString(@RecentlyNonNull Parcel parcel, int header) {
        int readHeaderSize = readHeaderSize(parcel, header);
        int dataPosition = parcel.dataPosition();
        if (readHeaderSize == 0) {
            return null;
        }
        String readString = parcel.readString();
        parcel.setDataPosition(dataPosition + readHeaderSize);
        return readString;
    }

    /**
     * Reads with Parcel.createTypedArray, then moves to start plus size. A size-0 header gives
     * null, not an empty array.
     */
    @RecentlyNonNull
    public static <T> T[] readTypedArray(@RecentlyNonNull Parcel parcel, int header, @RecentlyNonNull Parcelable.Creator<T> creator) {
        int size = readHeaderSize(parcel, header);
        int dataPosition = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T[] createTypedArray = (T[]) parcel.createTypedArray(creator);
        parcel.setDataPosition(dataPosition + size);
        return createTypedArray;
    }

    /**
     * Like readTypedArray but gives an ArrayList, and a size-0 header gives null rather than an
     * empty list.
     */
    @RecentlyNonNull
    public static <T> ArrayList<T> readTypedList(@RecentlyNonNull Parcel parcel, int header, @RecentlyNonNull Parcelable.Creator<T> creator) {
        int size = readHeaderSize(parcel, header);
        int dataPosition = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList<T> createTypedArrayList = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(dataPosition + size);
        return createTypedArrayList;
    }

    /**
     * Keys are "label" for the m-line index, "id" for the media stream id and "candidate" for the
     * SDP line. parseIceCandidate reads the same three keys, so both must change together.
     */
    public static JSONObject toJson(IceCandidate iceCandidate) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("label", iceCandidate.sdpMLineIndex);
        json.put("id", iceCandidate.sdpMid);
        json.put("candidate", iceCandidate.sdp);
        return json;
    }

    /**
     * getString and getInt throw JSONException when a key is missing. getInt also accepts a
     * numeric string such as "0".
     */
    public static IceCandidate parseIceCandidate(JSONObject json) throws JSONException {
        String sdpMid = json.getString("id");
        int sdpMLineIndex = json.getInt("label");
        String sdp = json.getString("candidate");
        return new IceCandidate(sdpMid, sdpMLineIndex, sdp);
    }

    /**
     * A UsbFile whose node cannot be found throws FileNotFoundException. Any other file opens as a
     * FileInputStream. The caller owns the stream and must close it.
     */
    public static InputStream openFileStream(File file) throws FileNotFoundException {
        InputStream is = null;
        if (file instanceof UsbFile) {
            UsbFile usbFile = (UsbFile) file;
            STNode node = usbFile.findNode();
            if (node != null) {
                is = new UsbInputStream(node);
            } else {
                throw new FileNotFoundException();
            }
        } else {
            is = new FileInputStream(file);
        }
        return is;
    }

    /**
     * Takes the text after the first '_' of the property value and parses it as a double. Example:
     * "ABC_10.0" gives 10.0. With no '_' the whole value is parsed. A null property, or text such
     * as "9.1.0" that is not one number, throws inside the try and gives 4.0.
     */
    public static double getEmuiVersion() {
        try {
            String emuiVersion = getSystemProperty("ro.build.version.emui");
            String version = emuiVersion.substring(emuiVersion.indexOf("_") + 1);
            return Double.parseDouble(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 4.0;
    }

    /**
     * The file name is guessed from the URL path, and the directory is the app-specific external
     * Pictures folder. getExternalFilesDir can return null when shared storage is unavailable, and
     * then this method throws a NullPointerException.
     */
    public static String buildPicturePath(Context context, String url) {
        String name = URLUtil.guessFileName(url, null, null);
        File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return path.getAbsolutePath() + "/" + name;
    }

    /**
     * Only positive counters are put into the values, so zero or negative ones leave those columns
     * out of the update. How the provider behind trafficUri applies the values is up to that
     * provider. The return value is the row count it reports.
     */
    public static int updateTrafficStats(Context context, long mobileTx, long mobileRx, long wifiTx, long wifiRx, long httpTx, long httpRx) {
        ContentValues values = new ContentValues();
        if (mobileTx > 0) {
            values.put("m_tx", mobileTx);
        }
        if (mobileRx > 0) {
            values.put("m_rx", mobileRx);
        }
        if (wifiTx > 0) {
            values.put("w_tx", wifiTx);
        }
        if (wifiRx > 0) {
            values.put("w_rx", wifiRx);
        }
        if (httpTx > 0) {
            values.put("h_tx", httpTx);
        }
        if (httpRx > 0) {
            values.put("h_rx", httpRx);
        }
        return context.getContentResolver().update(TransferManager.trafficUri, values, null, null);
    }

    /**
     * Adds the volume to volumes only if StatFs reports a non-zero block count, the path is an
     * existing directory that can be read and written, and no listed volume has the same path
     * string. A StatFs failure leaves blocks at 0, so the volume is skipped.
     */
    public static void addIfWritable(StorageVolume volume, List<StorageVolume> volumes) {
        String path = volume.path;
        long blocks = 0;
        try {
            StatFs statFs = new StatFs(path);
            blocks = statFs.getBlockCountLong();
        } catch (Exception e) {
        }
        if (blocks == 0) {
            return;
        }
        final File dirFile = new File(volume.path);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return;
        }
        if (!dirFile.canRead() || !dirFile.canWrite()) {
            return;
        }

        for (StorageVolume vol : volumes) {
            if (TextUtils.equals(vol.path, volume.path)) {
                return;
            }
        }
        // a marker file tells whether this volume is the same storage as one already listed
        String testDirName = ".zt_" + System.currentTimeMillis() + "_zt";
        File testDir = new File(volume.path, testDirName);
        if (!testDir.exists()) {
            try {
                testDir.createNewFile();
            } catch (IOException e) {
            }
            if (!testDir.exists()) {
                return;
            }
        }
        boolean dupPath = false;
        for (StorageVolume vol : volumes) {
            File f = new File(vol.path, testDirName);
            if (f.exists()) {
                dupPath = true;
                break;
            }
        }
        testDir.delete();
        if (!dupPath) {
            volumes.add(volume);
        }
    }

    /**
     * Throws IllegalArgumentException with no message when expression is false.
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The message goes through String.valueOf, so any object or null is accepted.
     */
    public static void checkArgumentWithMessage(boolean expression, @RecentlyNonNull Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Both null and "" throw. The method returns the same reference so it can be used inline.
     */
    @EnsuresNonNull("#1")
    @RecentlyNonNull
    public static String requireNonEmpty(String str) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return str;
    }

    /**
     * Like checkArgumentWithMessage, but throws IllegalStateException, for a call made in the
     * wrong object state rather than with a bad argument.
     */
    public static void checkState(boolean expression, @RecentlyNonNull Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Requires strict order min < mid < max. Equal values also throw: 1, 1, 3 fails on the first
     * check, and 1, 3, 3 on the second.
     */
    public static void checkZoomLevels(float minZoom, float midZoom, float maxZoom) {
        if (minZoom >= midZoom) {
            throw new IllegalArgumentException("Minimum zoom has to be less than Medium zoom. Call setMinimumZoom() with a more appropriate value");
        }
        if (midZoom >= maxZoom) {
            throw new IllegalArgumentException("Medium zoom has to be less than Maximum zoom. Call setMaximumZoom() with a more appropriate value");
        }
    }

    /**
     * cdOffset is where the ZIP Central Directory starts. The 24 bytes just before it are the
     * block footer: an 8-byte size and then the two magic longs, which match
     * APK_SIG_BLOCK_MAGIC_LO and APK_SIG_BLOCK_MAGIC_HI. The returned buffer holds the whole
     * block, including its leading size field, paired with its file offset.
     */
    public static Pair<ByteBuffer, Long> findSigningBlock(FileChannel fc, long cdOffset) throws IOException, SigningException {
        // The block needs at least 32 bytes in front of the Central Directory, its 8-byte leading
        // size plus the 24-byte footer, or no block can fit.
        if (cdOffset < APK_SIG_BLOCK_MIN_SIZE) {
            throw new SigningException("APK too small for APK Signing Block. ZIP Central Directory offset: " + cdOffset);
        }
        ByteBuffer footer = ByteBuffer.allocate(24);
        fc.position(cdOffset - footer.capacity());
        fc.read(footer);
        footer.order(ByteOrder.LITTLE_ENDIAN);
        if ((footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO) || (footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI)) {
            throw new SigningException("No APK Signing Block before ZIP Central Directory");
        }
        long apkSigBlockSizeInFooter = footer.getLong(0);
        // The footer size counts everything after the leading size field, so it must at least
        // cover the 24-byte footer. The upper limit is Integer.MAX_VALUE minus 8, so 8 plus the
        // size still fits in the int used to allocate the buffer.
        if ((apkSigBlockSizeInFooter < footer.capacity()) || (apkSigBlockSizeInFooter > 2147483639)) {
            throw new SigningException("APK Signing Block size out of range: " + apkSigBlockSizeInFooter);
        }
        // Example: a footer size of 4088 gives totalSize 4096, so the block starts 4096 bytes
        // before cdOffset.
        int totalSize = (int) (8L + apkSigBlockSizeInFooter);
        long apkSigBlockOffset = cdOffset - totalSize;
        if (apkSigBlockOffset < 0L) {
            throw new SigningException("APK Signing Block offset out of range: " + apkSigBlockOffset);
        }
        ByteBuffer apkSigBlock = ByteBuffer.allocate(totalSize);
        fc.position(apkSigBlockOffset);
        fc.read(apkSigBlock);
        apkSigBlock.order(ByteOrder.LITTLE_ENDIAN);
        // The size field at the block's start must match the footer's copy. This confirms that the
        // computed start really is the beginning of the block.
        long apkSigBlockSizeInHeader = apkSigBlock.getLong(0);
        if (apkSigBlockSizeInHeader != apkSigBlockSizeInFooter) {
            throw new SigningException("APK Signing Block sizes in header and footer do not match: " + apkSigBlockSizeInHeader + " vs " + apkSigBlockSizeInFooter);
        }
        return Pair.create(apkSigBlock, apkSigBlockOffset);
    }

    /**
     * The second argument is used as the ZIP comment length, as returned by getZipCommentLength.
     * The EOCD record is 22 bytes and its Central Directory offset field sits 16 bytes into it, so
     * the field lies at fileSize - commentLength - 22 + 16 = fileSize - commentLength - 6. The
     * 4-byte little-endian int there is returned.
     */
    public static long findCentralDirectoryOffset(FileChannel fc, long cdOffset) throws IOException {
        ByteBuffer footer = ByteBuffer.allocate(4);
        footer.order(ByteOrder.LITTLE_ENDIAN);
        fc.position(fc.size() - cdOffset - 6L);
        fc.read(footer);
        return footer.getInt(0);
    }

    /**
     * Scans backward from the last place an EOCD record could start (fileSize - 22), one byte per
     * step, up to 65535 bytes back. A position counts only when the signature matches there and
     * the record's comment-length field, 20 bytes in, equals the distance scanned. Example: a
     * 1000-byte file with a 10-byte comment has its record at 968, and the field reads 10.
     */
    public static long getZipCommentLength(FileChannel channel) throws IOException {
        long fsize = channel.size();
        if (fsize < 22) {
            throw new IOException("APK too small for ZIP End of Central Directory (EOCD) record");
        }
        long minEOCDOffset = fsize - 22;
        // Truncate comment length to 16 bit
        long maxCommentLength = Math.min(minEOCDOffset, 65535);
        for (int commentLength = 0; commentLength <= maxCommentLength; commentLength++) {
            long offset = minEOCDOffset - commentLength;
            ByteBuffer eocd = ByteBuffer.allocate(4);
            channel.position(offset);
            channel.read(eocd);
            eocd.order(ByteOrder.LITTLE_ENDIAN);
            if (eocd.getInt(0) == 101010256) {
                // Check comment length matches exactly
                ByteBuffer b2 = ByteBuffer.allocate(2);
                channel.position(offset + 20);
                channel.read(b2);
                b2.order(ByteOrder.LITTLE_ENDIAN);
                short c = b2.getShort(0);
                if (c == commentLength) {
                    return c;
                }
            }
        }
        throw new IOException("ZIP End of Central Directory (EOCD) record not found");
    }

    /**
     * Compared with the little-endian long at footer offset 16 in both signing-block finders.
     */
    static final long APK_SIG_BLOCK_MAGIC_HI = 3617552046287187010L;
    /**
     * Compared with the little-endian long at footer offset 8.
     */
    static final long APK_SIG_BLOCK_MAGIC_LO = 2334950737559900225L;

    /**
     * Smallest Central Directory offset that can hold a signing block: the 8-byte leading size
     * plus the 24-byte footer.
     */
    public static final long APK_SIG_BLOCK_MIN_SIZE = 32;


    /**
     * Does in one pass what getZipCommentLength, findCentralDirectoryOffset and findSigningBlock
     * do in sequence, with the same offsets and checks, but reports block errors as LoadException
     * instead of SigningException. It returns the whole block, little-endian, paired with its file
     * offset.
     */
    public static Pair<ByteBuffer, Long> findSigningBlockByScan(FileChannel channel) throws IOException, LoadException {
        long fsize = channel.size();
        if (fsize < 22) {
            throw new IOException("APK too small for ZIP End of Central Directory (EOCD) record");
        }
        long minEOCDOffset = fsize - 22;
        // Truncate comment length to 16 bit
        long maxCommentLength = Math.min(minEOCDOffset, 65535);
        // Iterate over all possible comment lengths, i.e. all possible locations for the EOCD record
        for (int commentLength = 0; commentLength <= maxCommentLength; commentLength++) {
            long offset = minEOCDOffset - commentLength;
            ByteBuffer eocd = ByteBuffer.allocate(4);
            channel.position(offset);
            channel.read(eocd);
            eocd.order(ByteOrder.LITTLE_ENDIAN);
            if (eocd.getInt(0) == 101010256) {
                // Check comment length matches exactly
                ByteBuffer b2 = ByteBuffer.allocate(2);
                channel.position(offset + 20);
                channel.read(b2);
                b2.order(ByteOrder.LITTLE_ENDIAN);
                short c = b2.getShort(0);
                if (c == commentLength) {
                    ByteBuffer b4 = ByteBuffer.allocate(4);
                    b4.order(ByteOrder.LITTLE_ENDIAN);
                    // Same arithmetic as findCentralDirectoryOffset: the Central Directory offset
                    // field sits 6 bytes before the comment, counting from the end of the file.
                    channel.position(channel.size() - c - 6);
                    channel.read(b4);
                    long cdOffset = b4.getInt(0);
                    if (cdOffset < APK_SIG_BLOCK_MIN_SIZE) {
                        throw new LoadException("APK too small for APK Signing Block. ZIP Central Directory offset: " + cdOffset);
                    }
                    // Read and compare size fields
                    ByteBuffer footer = ByteBuffer.allocate(24);
                    channel.position(cdOffset - footer.capacity());
                    channel.read(footer);
                    footer.order(ByteOrder.LITTLE_ENDIAN);
                    if ((footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO) || (footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI)) {
                        throw new LoadException("No APK Signing Block before ZIP Central Directory");
                    }
                    long sizeInFooter = footer.getLong(0);
                    if ((sizeInFooter < footer.capacity()) || (sizeInFooter > 2147483639)) {
                        throw new LoadException("APK Signing Block size out of range: " + sizeInFooter);
                    }
                    int totalSize = (int) (sizeInFooter + 8);
                    long offset2 = cdOffset - totalSize;
                    if (offset2 < 0) {
                        throw new LoadException("APK Signing Block offset out of range: " + offset2);
                    }
                    ByteBuffer buf = ByteBuffer.allocate(totalSize);
                    channel.position(offset2);
                    channel.read(buf);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    long size1 = buf.getLong(0);
                    if (size1 != sizeInFooter) {
                        throw new LoadException("APK Signing Block sizes in header and footer do not match: " + size1 + " vs " + sizeInFooter);
                    }
                    return Pair.create(buf, Long.valueOf(offset2));
                }
            }
        }
        throw new IOException("ZIP End of Central Directory (EOCD) record not found");
    }

    /**
     * Expects the little-endian block buffer returned by the finders. The pairs lie between offset
     * 8, after the leading size, and capacity - 24, before the footer. Each pair is an 8-byte
     * length, a 4-byte id and length - 4 bytes of value. Example: a pair length of 12 means an id
     * plus 8 value bytes, and the next pair starts 20 bytes later. The map keeps file order, and
     * the value buffers are slices sharing the input's content.
     */
    public static Map<Integer, ByteBuffer> parseSigningBlockEntries(ByteBuffer buf) throws LoadException {
        if (buf.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
        int len = buf.capacity() - 24;
        if (len < 8) {
            throw new IllegalArgumentException("end < start: " + len + " < " + 8);
        }
        int capacity = buf.capacity();
        if (len > buf.capacity()) {
            throw new IllegalArgumentException("end > capacity: " + len + " > " + capacity);
        }
        int limit = buf.limit();
        int position = buf.position();
        ByteBuffer pairs;
        try {
            // The limit and position are changed only to take the slice. The finally block
            // restores them, so the caller's buffer view is the same after the call.
            buf.position(0);
            buf.limit(len);
            buf.position(8);
            pairs = buf.slice();
            pairs.order(buf.order());
        } finally {
            buf.position(0);
            buf.limit(limit);
            buf.position(position);
        }
        Map<Integer, ByteBuffer> results = new LinkedHashMap<>();
        int pairCount = 0;
        while (pairs.hasRemaining()) {
            pairCount++;
            if (pairs.remaining() < 8) {
                throw new LoadException("Insufficient data to read size of APK Signing Block entry #" + pairCount);
            }
            long _pairSize = pairs.getLong();
            // A length below 4 cannot hold the id. Lengths above Integer.MAX_VALUE are rejected
            // before the cast to int.
            if ((_pairSize < 4) || (_pairSize > 2147483647L)) {
                throw new LoadException("APK Signing Block entry #" + pairCount + " size out of range: " + _pairSize);
            }
            int pairSize = (int) _pairSize;
            int nextEntryPos = pairs.position() + pairSize;
            if (pairSize > pairs.remaining()) {
                throw new LoadException("APK Signing Block entry #" + pairCount + " size out of range: " + pairSize + ", available: " + pairs.remaining());
            }
            Integer id = pairs.getInt();
            int dataSize = pairSize - 4;
            if (dataSize < 0) {
                throw new IllegalArgumentException("size: " + dataSize);
            }
            int originalLimit = pairs.limit();
            int dataStart = pairs.position();
            int dataEnd = dataSize + dataStart;
            if (dataEnd < dataStart || dataEnd > originalLimit) {
                throw new BufferUnderflowException();
            }
            pairs.limit(dataEnd);
            ByteBuffer data;
            try {
                data = pairs.slice();
                data.order(pairs.order());
                pairs.position(dataEnd);
            } finally {
                pairs.limit(originalLimit);
            }
            // A repeated id replaces the earlier value, but the key keeps its first place in the
            // LinkedHashMap's order.
            results.put(id, data);
            pairs.position(nextEntryPos);
        }
        return results;
    }

    /**
     * Same parsing and checks as parseSigningBlockEntries, but format errors are thrown as
     * SigningException, the type findSigningBlock throws.
     */
    public static Map<Integer, ByteBuffer> parseSigningBlockEntriesStrict(ByteBuffer buf) throws SigningException {
        if (buf.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
        int len = buf.capacity() - 24;
        if (len < 8) {
            throw new IllegalArgumentException("end < start: " + len + " < " + 8);
        }
        int capacity = buf.capacity();
        if (len > buf.capacity()) {
            throw new IllegalArgumentException("end > capacity: " + len + " > " + capacity);
        }
        int limit = buf.limit();
        int position = buf.position();
        ByteBuffer pairs;
        try {
            buf.position(0);
            buf.limit(len);
            buf.position(8);
            pairs = buf.slice();
            pairs.order(buf.order());
        } finally {
            buf.position(0);
            buf.limit(limit);
            buf.position(position);
        }
        Map<Integer, ByteBuffer> results = new LinkedHashMap<>();
        int pairCount = 0;
        while (pairs.hasRemaining()) {
            pairCount++;
            if (pairs.remaining() < 8) {
                throw new SigningException("Insufficient data to read size of APK Signing Block entry #" + pairCount);
            }
            long _pairSize = pairs.getLong();
            if (_pairSize < 4 || _pairSize > 2147483647L) {
                throw new SigningException("APK Signing Block entry #" + pairCount + " size out of range: " + _pairSize);
            }
            int pairSize = (int) _pairSize;
            int nextEntryPos = pairs.position() + pairSize;
            if (pairSize > pairs.remaining()) {
                throw new SigningException("APK Signing Block entry #" + pairCount + " size out of range: " + pairSize + ", available: " + pairs.remaining());
            }
            Integer id = pairs.getInt();
            int dataSize = pairSize - 4;
            if (dataSize < 0) {
                throw new IllegalArgumentException("size: " + dataSize);
            }
            int originalLimit = pairs.limit();
            int dataStart = pairs.position();
            int dataEnd = dataSize + dataStart;
            if (dataEnd < dataStart || dataEnd > originalLimit) {
                throw new BufferUnderflowException();
            }
            pairs.limit(dataEnd);
            ByteBuffer data;
            try {
                data = pairs.slice();
                data.order(pairs.order());
                pairs.position(dataEnd);
            } finally {
                pairs.limit(originalLimit);
            }
            results.put(id, data);
            pairs.position(nextEntryPos);
        }
        return results;
    }

    /**
     * Opens the file as a jar and reads each non-directory META-INF entry ending in ".SF", line by
     * line. The first line containing "X-Android-APK-Signed" decides the result: 2 if that line
     * contains the character '2' anywhere, otherwise 1. Example: "X-Android-APK-Signed: 2" gives
     * 2. No such line, or any exception, gives 1. The jar is closed in the finally block.
     */
    public static int getApkSignScheme(String path) {
        JarFile jar = null;
        try {
            jar = new JarFile(path);
            for (Enumeration<JarEntry> e = jar.entries();
                 e.hasMoreElements(); ) {
                JarEntry enu = e.nextElement();
                if (!enu.isDirectory() &&
                        (enu.getName().startsWith("META-INF")) &&
                        (enu.getName().endsWith(".SF"))) {
                    InputStream is = jar.getInputStream(enu);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("X-Android-APK-Signed")) {
                            boolean is2 = line.contains("2");//v2
                            return is2 ? 2 : 1;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                }
            }
        }

        return 1;//v1
    }

    /**
     * A null argument is ignored. RuntimeExceptions from close are rethrown, while checked
     * exceptions are swallowed, so callers such as isDocumentDirectory can close cursors in
     * finally blocks without any try/catch of their own.
     */
    @TargetApi(19)
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

}

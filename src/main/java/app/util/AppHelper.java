/*
 * Static helpers that mostly read or change process-wide state: permission and system-setting
 * checks, launching runtime prompts or settings screens, the signed-in session kept in
 * UserProfile, UserCache and the "pref_app" preferences, chat message lookups, and small date,
 * distance and locale calculations. Each request method checks first and only starts a prompt when
 * the check fails. Callers must therefore wait for the PermissionFragment report, or check again
 * on returning from a settings screen. Database helpers write through ChatDatabase's writable
 * database on the calling thread.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.brivanix.kuaibao.gp.R;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONObject;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.chat.model.ContentItem;
import app.chat.model.ContentType;
import app.chat.model.Message2;
import app.chat.model.TextItem;
import app.chat.storage.ChatDatabase;
import app.core.AppContext;
import app.json.JsonUtil;
import app.media.cache.ContactRepository;
import app.media.cache.UserCache;
import app.media.query.MediaQuery;
import app.model.AuthToken;
import app.model.ChildInfo;
import app.model.DeviceInfo;
import app.model.OnlineStatus;
import app.model.UserProfile;
import app.net.ApiClient;
import app.permission.PermissionFragment;
import app.permission.PermissionRequest;
import app.thumb.upload.TokenResponse;
import app.util2.AppUtils;

/**
 * App-level helpers: permission checks and requests, the signed-in account, chat message helpers,
 * dates and locale. The request methods return true when everything is already granted; otherwise
 * they start the request (system prompt or settings screen) and return false. Runtime permission
 * requests run through PermissionFragment, which reports (500, what, Boolean allGranted) to the
 * activity: what is 4004 for location, 4005 for calendar and 4006 for camera and storage.
 */
public class AppHelper {

    /**
     * The settings screen PermissionFragment opens after a "don't ask again" denial, chosen once
     * per process.
     */
    public static Intent permissionSettingsIntent;

    // ---- permission checks

    public static boolean isGranted(Context context, String... permissions) {
        // Every permission must be granted; the first missing one ends the scan with false, and an
        // empty list gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Before API 29 location access is not split, so the foreground grant covers it.
     */
    public static boolean hasBackgroundLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < 29) {
            return hasLocationPermission(context);
        }
        // From API 29, both the fine and the background grant are required.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean hasCameraPermission(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    public static boolean hasCalendarPermission(Context context) {
        return isGranted(context, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    public static boolean hasStoragePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasOverlayPermission(Context context) {
        return AppUtils.canDrawOverlays(context);
    }

    public static boolean hasUsageStatsPermission(Context context) {
        return AppUtils.hasUsageAccess(context);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // Below API 23 there is no battery-optimization exemption to check, so the answer is
        // always true.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * The app's notifications are switched on.
     */
    public static boolean hasNotificationPermission(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * One of the app's accessibility services is switched on.
     */
    public static boolean hasAccessibilityPermission(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting lists enabled services as package/class names. Requiring the slash stops
        // this package from matching a longer package name that merely starts with it.
        return enabled != null && enabled.contains(context.getPackageName() + "/");
    }

    /**
     * One of the app's device-admin receivers is active.
     */
    public static boolean hasDeviceAdminPermission(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing DevicePolicyManager or a null admin list counts as no active admin.
        List<ComponentName> admins = dpm == null ? null : dpm.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (admin.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Permission to modify system settings (row type 3).
     */
    public static boolean canWriteSettings(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(context);
    }

    /**
     * True when the device has a vendor screen that manages auto start.
     */
    public static boolean hasAutoStartManager() {
        // The answer depends only on whether one of the known vendor screens resolves on this
        // device.
        return getAutoStartIntent(AppContext.instance.context) != null;
    }

    // ---- permission requests

    public static void requestPermissions(Activity activity, int what, int layoutRes, String[]... groups) {
        // Each group becomes its own PermissionRequest sharing one explanation layout, and the
        // groups are kept in the order given.
        List<PermissionRequest> requests = new ArrayList<>();
        for (String[] permissions : groups) {
            PermissionRequest request = new PermissionRequest(permissions, 0, 0);
            request.layoutRes = layoutRes;
            requests.add(request);
        }
        // The activity must be a FragmentActivity, or the cast throws ClassCastException.
        PermissionFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), requests, what);
    }

    /**
     * A nonzero layoutRes is shown as an explanation before the system prompt.
     */
    public static boolean requestLocationPermissions(Activity activity, int layoutRes) {
        if (hasLocationPermission(activity)) {
            return true;
        }
        // Fine and coarse are requested together, although the check above looks only at fine
        // location.
        requestPermissions(activity, 4004, layoutRes,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        return false;
    }

    /**
     * From API 29 background location is asked after the foreground grant, as the system
     * requires.
     */
    public static boolean requestBackgroundLocationPermission(Activity activity, int layoutRes) {
        if (Build.VERSION.SDK_INT < 29) {
            return requestLocationPermissions(activity, layoutRes);
        }
        if (hasBackgroundLocationPermission(activity)) {
            return true;
        }
        // Two groups, foreground first and then background, both reported under what 4004.
        requestPermissions(activity, 4004, layoutRes,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
        return false;
    }

    public static boolean requestCalendarPermission(Activity activity) {
        if (hasCalendarPermission(activity)) {
            return true;
        }
        // A layout of 0 means no explanation screen before the prompt.
        requestPermissions(activity, 4005, 0,
                new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});
        return false;
    }

    public static boolean requestCameraPermission(Activity activity) {
        if (hasCameraPermission(activity)) {
            return true;
        }
        requestPermissions(activity, 4006, 0, new String[]{Manifest.permission.CAMERA});
        return false;
    }

    public static boolean requestStoragePermission(Activity activity) {
        if (hasStoragePermission(activity)) {
            return true;
        }
        // Storage shares what 4006 with camera, so a result handler must check again which
        // permission it asked for.
        requestPermissions(activity, 4006, 0,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        return false;
    }

    public static boolean openUsageAccessSettings(Activity activity) {
        if (hasUsageStatsPermission(activity)) {
            return true;
        }
        // Usage access can only be granted in system settings, so this opens that screen instead
        // of a prompt.
        startSettings(activity, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        return false;
    }

    public static boolean requestOverlayPermission(Activity activity) {
        if (hasOverlayPermission(activity)) {
            return true;
        }
        // The package URI opens the overlay toggle for this app directly rather than the full
        // list.
        startSettings(activity, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
        return false;
    }

    public static boolean requestNotificationAccess(Activity activity) {
        if (hasNotificationPermission(activity)) {
            return true;
        }
        // The outcome is only known by checking again when the user comes back.
        startSettings(activity, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        return false;
    }

    public static boolean requestIgnoreBatteryOptimizations(Activity activity) {
        if (isIgnoringBatteryOptimizations(activity)) {
            return true;
        }
        // isIgnoringBatteryOptimizations is already true below API 23, so this intent is only ever
        // started on API 23 and later.
        startSettings(activity, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())));
        return false;
    }

    public static boolean requestWriteSettings(Activity activity) {
        if (canWriteSettings(activity)) {
            return true;
        }
        // Likewise, canWriteSettings is true below API 23, so this screen only opens on API 23 and
        // later.
        startSettings(activity, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
        return false;
    }

    /**
     * Opens the vendor auto-start screen, or this app's details when the device has none.
     */
    public static void openAutoStartSettings() {
        Context context = AppContext.instance.context;
        Intent intent = getAutoStartIntent(context);
        if (intent == null) {
            intent = getAppDetailsIntent(context);
        }
        // The flag lets the stored context start the screen even when it is not an activity.
        startSettings(context, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The state can't be read back: once the screen was opened, the home tab's permission
        // banner stops asking for it.
        AppUtils.putBoolPref(context, "pref_app", "auto_boot", true);
    }

    /**
     * Starts the screen; when it cannot be started, this app's details screen is tried.
     */
    public static void startSettings(Context context, Intent intent) {
        // Any failure to start the screen falls back to the app details screen; if that fails too,
        // the error is swallowed and nothing opens.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                context.startActivity(getAppDetailsIntent(context));
            } catch (Exception ignored) {
            }
        }
    }

    public static Intent getAppDetailsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    public static Intent getAutoStartIntent(Context context) {
        // Known vendor auto-start screens, tried in order; the first one that resolves is
        // returned.
        String[][] components = {
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"},
                {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
                {"com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"},
        };
        for (String[] component : components) {
            Intent intent = new Intent().setClassName(component[0], component[1]);
            // Only a component that resolves on this device is returned, so a screen missing from
            // this build is skipped.
            if (AppUtils.canHandleIntent(intent, context)) {
                return intent;
            }
        }
        return null;
    }

    // ---- account

    /**
     * Makes token the signed-in session and stores it as the "cookie" JSON that MyApplication
     * restores at the next start.
     */
    public static void saveLoginUser(AuthToken token) {
        // UserProfile and UserCache hold the session for this process. The JSON copy under
        // "cookie" lets it survive a restart.
        UserProfile.currentUid = token.userId;
        UserProfile.accessKey = token.access_key;
        UserCache.setToken(token);
        AppUtils.putStringPref(AppContext.instance.context, "pref_app", "cookie", JsonUtil.toJson(token));
    }

    /**
     * Forgets the session, its stored cookie and the signed-in user's contacts.
     */
    public static void logout() {
        // Empty strings, not null, mark the signed-out state.
        UserProfile.currentUid = "";
        UserProfile.accessKey = "";
        UserCache.setToken(null);
        // apply writes the removal asynchronously; the in-memory session is already cleared above.
        AppContext.instance.context.getSharedPreferences("pref_app", Context.MODE_PRIVATE).edit().remove("cookie").apply();
        ContactRepository.clear();
    }

    /**
     * Keeps the server's copy of a profile in the repository and in the user's database.
     */
    public static void updateProfile(UserProfile profile) {
        // The in-memory map is updated before the database, keyed by uid.
        ContactRepository.profiles.put(profile.uid, profile);
        ContentValues values = new ContentValues();
        values.put("uid", profile.uid);
        values.put("data", JsonUtil.toJson(profile));
        // With CONFLICT_REPLACE, a row that clashes on a unique constraint is replaced rather than
        // duplicated or rejected.
        ChatDatabase.getInstance().getWritableDatabase()
                .insertWithOnConflict("profile", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores a child's memo (role type, nickname, age) in the user's database.
     */
    public static void updateMemo(ChildInfo child) {
        ContentValues values = new ContentValues();
        // The child's id is stored in the uid column, and the same replace-on-conflict rule
        // applies.
        values.put("uid", child.childId);
        values.put("type", child.type);
        values.put("nick", child.nick);
        values.put("age", child.age);
        ChatDatabase.getInstance().getWritableDatabase()
                .insertWithOnConflict("memo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Drops a user whose care relation ended from the member lists and places.
     */
    public static void removeContact(String uid) {
        // remove ignores a uid missing from any one collection, so a partly known user is still
        // cleared from the rest.
        ContactRepository.uids.remove(uid);
        ContactRepository.homeUids.remove(uid);
        ContactRepository.members.remove(uid);
        ContactRepository.ownedMembers.remove(uid);
        ContactRepository.joinedMembers.remove(uid);
        ContactRepository.contacts.remove(uid);
        ContactRepository.locations.remove(uid);
        ContactRepository.children.remove(uid);
    }

    /**
     * The device id sent when signing in (ANDROID_ID).
     */
    public static String buildDeviceId() {
        // ensureInit fills AppContext.deviceId before it is read.
        AppContext.ensureInit();
        return AppContext.deviceId;
    }

    /**
     * A device counts as Android when its device field names Android.
     */
    public static boolean isAndroidDevice(DeviceInfo device) {
        // Matching is lower-cased with Locale.ROOT, so "Android" and "ANDROID" both match; a null
        // field never matches.
        return device.device != null && device.device.toLowerCase(Locale.ROOT).contains("android");
    }

    public static boolean hasOnlineAndroidDevice(UserProfile profile) {
        // A profile with an empty device list gives false.
        for (DeviceInfo device : profile.devices) {
            if (device.online && isAndroidDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The profile's first Android device, or null.
     */
    public static DeviceInfo findAndroidDevice(UserProfile profile) {
        for (DeviceInfo device : profile.devices) {
            if (isAndroidDevice(device)) {
                return device;
            }
        }
        return null;
    }

    public static boolean isClientOnline(String clientId) {
        OnlineStatus status = ContactRepository.statuses.get(clientId);
        // A client with no recorded status counts as offline.
        return status != null && status.online;
    }

    // ---- chat

    /**
     * Image, video, audio, app and file messages carry a file; a null message does not.
     */
    public static boolean isMediaMessage(Message2 message) {
        // A message without an item also gives false, so callers need not check for null first.
        if (message == null || message.item == null) {
            return false;
        }
        switch (message.item.type) {
            case IMAGE:
            case VIDEO:
            case AUDIO:
            case APP:
            case FILE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The transfer id stored in "z_msg_down_id", or -1 when there is none.
     */
    public static long getDownloadId(Message2 message) {
        try {
            // A missing key gives the default "-1", and any non-numeric value also ends as -1
            // through the catch.
            return Long.parseLong(message.getString("z_msg_down_id", "-1"));
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Rebuilds a stored message from its JSON. JSON that does not parse gives an empty message of
     * the given type by user.
     */
    public static Message2 parseMessage(ContentType type, String user, JSONObject json) {
        // Message2.parse takes a string, so the JSON is turned back into text first; user is only
        // applied to the fallback message.
        Message2 message = Message2.parse(json.toString());
        if (message == null) {
            message = new Message2(new ContentItem(type));
            message.user = user;
        }
        return message;
    }

    public static void deleteUnreadMessage(String uid) {
        ChatDatabase.getInstance().getWritableDatabase().delete("unreadmessage", "uid=?", new String[]{uid});
    }

    /**
     * One line for a message preview: the text of text messages, a label for the others.
     */
    public static CharSequence buildMessageSummary(Context context, Message2 message) {
        if (message.item == null) {
            return "";
        }
        switch (message.item.type) {
            case TEXT:
            case JOIN:
                // JOIN shares the text path; an item that is not a TextItem gives an empty
                // summary.
                return message.item instanceof TextItem ? ((TextItem) message.item).text : "";
            case GIF:
                return context.getString(R.string.msg_summary_gif);
            case IMAGE:
                return context.getString(R.string.msg_summary_image);
            case VIDEO:
                return context.getString(R.string.msg_summary_video);
            case AUDIO:
                return context.getString(R.string.msg_summary_audio);
            case APP:
                return context.getString(R.string.msg_summary_app);
            case FILE:
                return context.getString(R.string.msg_summary_file);
            // Any other content type gives an empty summary.
            default:
                return "";
        }
    }

    // ---- upload

    /**
     * The upload token for a file of this size and etag, fetched synchronously (call it off the
     * main thread).
     */
    public static TokenResponse fetchUploadToken(long size, String etag) {
        // blockingFirst blocks until the first emission and rethrows a request error as an
        // unchecked exception, so callers must catch it.
        return ApiClient.apiService.getUploadToken(size, etag).blockingFirst();
    }

    // ---- dates, files, locale

    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        // distanceBetween writes the metres into results[0]; widening the float to double keeps
        // only float precision.
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    public static long startOfMonthMillis(LocalDate date) {
        // In the default time zone, any date on the 17th of a month, for example, gives midnight
        // on the 1st of that month.
        return date.withDayOfMonth(1).toDateTimeAtStartOfDay().getMillis();
    }

    /**
     * The last millisecond of date's month.
     */
    public static long endOfMonthMillis(LocalDate date) {
        // Start of the next month minus one millisecond, so month lengths and leap years need no
        // special case.
        return date.withDayOfMonth(1).plusMonths(1).toDateTimeAtStartOfDay().getMillis() - 1;
    }

    /**
     * date at the next full hour of the current time; after 23:00 that is midnight of the next
     * day.
     */
    public static long nextHourMillis(LocalDate date) {
        // For example, at 14:25 this adds 15 hours to the start of date, giving 15:00 on that
        // date.
        return date.toDateTimeAtStartOfDay().plusHours(LocalTime.now().getHourOfDay() + 1).getMillis();
    }

    /**
     * dayOfWeek as in Calendar.DAY_OF_WEEK (1 = Sunday), in the app's language.
     */
    public static String getWeekdayShortName(int dayOfWeek, Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // getShortWeekdays keeps Sunday to Saturday at indexes 1 to 7 with slot 0 unused, so
        // dayOfWeek indexes it directly; values outside 0 to 7 throw.
        return new DateFormatSymbols(locale).getShortWeekdays()[dayOfWeek];
    }

    /**
     * APK files found on the device.
     */
    public static ArrayList<File> getApkFiles() {
        return MediaQuery.INSTANCE.queryFiles(4);
    }

    /**
     * True unless the app shows Chinese.
     */
    public static boolean isEnglishLocale() {
        Locale locale = AppContext.instance.context.getResources().getConfiguration().locale;
        // Only the language is compared, so a Chinese locale with any region counts as not
        // English.
        return !Locale.CHINESE.getLanguage().equals(locale.getLanguage());
    }

    public static String getPrivacyPolicyUrl() {
        // The page follows isEnglishLocale, so any language other than Chinese gets the English
        // page.
        return isEnglishLocale() ? "https://www.app-en.example/privacy_policy_en.html"
                : "https://www.app-cn.example/privacy_policy.html";
    }

    public static String getHelpUrl() {
        return isEnglishLocale() ? "https://www.app-en.example/help_en.html"
                : "https://www.app-cn.example/help.html";
    }

    /**
     * Applies the language chosen in the app (pref "language": "English", "Chinese", or "" to
     * follow the system).
     */
    public static void applySavedLanguage(Context context) {
        // The empty default keeps the system locale and returns before the configuration is
        // touched.
        String language = AppUtils.getStringPref(context, "pref_app", "language", "");
        Locale locale;
        if ("English".equals(language)) {
            locale = Locale.ENGLISH;
        } else if ("Chinese".equals(language)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            return;
        }
        // The JVM default and this context's resource configuration both change, so formatting and
        // string lookups agree.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}

package app.install;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.core.AppContext;

/**
 * Hands an APK to the system installer, as the upgrade does.
 */
public class InstallUtils {

    public static void install(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setDataAndType(uri, "application/vnd.android.package-archive");
        AppContext.instance.context.startActivity(intent);
    }

    /**
     * The installed package's label, or the package name when it can't be read.
     */
    public static String getPackageLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}

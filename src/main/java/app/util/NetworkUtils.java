/*
 * Answers whether the device is online, on Wi-Fi or on mobile data, each with one call to
 * DownloadUtils.getNetworkType on the app context, where null means no network.
 */
package app.util;

import android.net.ConnectivityManager;

import app.channel.DownloadUtils;
import app.core.AppContext;

/**
 * The active network of the device, read through DownloadUtils.getNetworkType.
 */
public class NetworkUtils {

    public static boolean isConnected() {
        return DownloadUtils.getNetworkType(AppContext.context) != null;
    }

    public static boolean isWifi() {
        Integer type = DownloadUtils.getNetworkType(AppContext.context);
        // Null is checked first because comparing a null Integer to an int would unbox it and
        // throw.
        return type != null && type == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected() {
        Integer type = DownloadUtils.getNetworkType(AppContext.context);
        return type != null && type == ConnectivityManager.TYPE_MOBILE;
    }
}

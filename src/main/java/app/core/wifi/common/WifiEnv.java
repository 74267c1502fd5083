/*
 * Holds a static application context for Wi-Fi code; null until assigned.
 */
package app.core.wifi.common;

import android.content.Context;

/** The application context for the Wi-Fi code, set by MyApplication at start. */
public final class WifiEnv {
    public static Context context;

    private WifiEnv() {
    }
}

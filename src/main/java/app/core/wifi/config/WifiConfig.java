/*
 * A static holder for the Wi-Fi mode that cannot be instantiated.
 */
package app.core.wifi.config;

/** Wi-Fi settings read at start. */
public final class WifiConfig {
    /** The Wi-Fi mode; 0 until one is chosen. */
    public static int mode;

    private WifiConfig() {
    }
}

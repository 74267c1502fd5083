/*
 * Holds static values shared across the app: a fixed byte array and channel fields.
 */
package app.security;

public class AppSettings {
    public static final byte[] encodedKey = {0, 0, 0, 0, 0, 0, 0, 0};

    public static boolean huaweiChannel;
    public static String channel;
}

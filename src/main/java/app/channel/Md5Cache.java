/*
 * Process-wide in-memory MD5 map filled and read by Md5Utils.
 */
package app.channel;

import java.util.HashMap;

public class Md5Cache {
    public static HashMap<String, String> cache = new HashMap<>();
}

/*
 * A path is virtual only if it starts with "vfile:"; null is not.
 */
package app.channel;

public class VirtualFileUtils {

    public static boolean isVirtual(String path) {
        return path != null && path.startsWith("vfile:");
    }

}

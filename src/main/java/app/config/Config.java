package app.config;

public class Config {
    /**
     * The app's version code, read by TransferManager at start; 0 until then.
     */
    public static int versionCode;
}

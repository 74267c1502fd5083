package app.config;

public class Config {
    /**
     * Process-wide static field; starts at 0 and is shared by every class that reads Config.
     */
    public static int count;
}

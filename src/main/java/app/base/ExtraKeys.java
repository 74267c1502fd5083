package app.base;

/**
 * Intent extra names shared between screens.
 */
public class ExtraKeys {
    /**
     * The page address WebViewActivity loads.
     */
    public static final String EXTRA_URL = "url";
}

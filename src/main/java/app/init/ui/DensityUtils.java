package app.init.ui;

import android.content.res.Resources;

public class DensityUtils {

    /**
     * Pixels of dp on this device's screen, rounded.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

/*
 * Chooses a power-of-two decode sample size from bounds already read into options.
 */
package app.core.main.media.bitmap;

import android.graphics.BitmapFactory;

public class BitmapHelper {
    /**
     * The largest power of two that, as a decode's sample size, keeps both sides of the bounds in
     * options at least reqWidth x reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Example: bounds 4000x3000 and request 1000x700: 2 gives 2000x1500, 4 gives 1000x750, 8
        // would give 500 wide, so 4 is returned.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}

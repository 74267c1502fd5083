/*
 * Checks that Glide.with on a view hands out the GlideRequests type and that loading a local PNG
 * ends with a drawable in the ImageView. NATIVE graphics mode backs Bitmap with native Android
 * graphics, so the 8 by 8 red PNG written to the cache dir is compressed and decoded for real.
 */
package app.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideRequestsTest {

    @Test
    public void glideHandsOutGlideRequestsThatLoadAFileIntoAnImageView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView imageView = new ImageView(app);
        // Fixed 8 by 8 layout params give Glide a target size without a layout pass.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(8, 8));

        // NoticeAdapter casts Glide.with(view) the same way
        GlideRequests requests = (GlideRequests) Glide.with(imageView);
        requests.load(file).into(imageView);

        // Glide decodes off the main thread and posts its result to it, so the loop idles the main
        // looper and sleeps until a drawable appears or 10 seconds pass; a timeout shows up as the
        // null-drawable failure below.
        for (long end = System.currentTimeMillis() + 10000;
                imageView.getDrawable() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(imageView.getDrawable());
        assertTrue(imageView.getDrawable().getIntrinsicWidth() > 0);
    }
}

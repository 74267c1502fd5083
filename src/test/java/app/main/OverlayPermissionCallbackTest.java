/*
 * Checks the path taken when the overlay permission is refused. BaseActivity.requestPermission
 * shows its request dialog, and cancel passes the refusal to OverlayPermissionCallback. The
 * callback shows a guide dialog, and the guide's ok button starts the system overlay settings
 * screen for this app's package.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import app.base.BaseActivity;

import com.brivanix.kuaibao.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OverlayPermissionCallbackTest {

    @Test
    public void aRefusedOverlayPermissionShowsThisVendorsGuideWhichOpensItsSettings() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.requestPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, "share the screen",
                new OverlayPermissionCallback(activity));
        // Cancel on the request dialog counts as the refusal, so the latest dialog after it is the
        // guide and not the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();

        // No getprop here: neither Flyme nor a pre-M vendor ROM, so the stock guide
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.float_permission_tips),
                ((TextView) guide.findViewById(R.id.content)).getText().toString());
        guide.findViewById(R.id.ok).performClick();

        // The started intent must carry a package: URI naming this app, so the settings screen
        // opens on the right entry.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}

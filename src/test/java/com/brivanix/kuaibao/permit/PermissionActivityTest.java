/*
 * Checks PermissionActivity, which receives a list of PermissionRequest objects in its "data"
 * extra and walks them through PermissionFragment. It ends by setting RESULT_OK with a Boolean in
 * "data" that says whether everything was granted. In one test the permission is already held, so
 * setup alone completes the walk. The other follows an explanation dialog, a runtime request, a
 * permanent denial and a return from the system settings screen.
 */
package com.brivanix.kuaibao.permit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.permission.PermissionFragment;
import app.permission.PermissionRequest;
import app.util.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void theFinishedWalkReachesTheHostWhichReturnsItsResult() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ArrayList<PermissionRequest> requests = new ArrayList<>();
        // Zero is never a valid Android resource id, so this request carries no message or icon.
        requests.add(new PermissionRequest(new String[]{Manifest.permission.CAMERA}, 0, 0));
        Intent intent = new Intent(app, PermissionActivity.class).putExtra("data", requests);

        // PermissionFragment reports 500 with "all granted" to its host's handleEvent
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();

        ShadowActivity shadow = shadowOf(activity);
        // RESULT_OK only means the walk finished; whether the permission is held is carried by the
        // Boolean extra.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Boolean.TRUE, shadow.getResultIntent().getSerializableExtra("data"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPermissionDeniedForGoodIsSoughtInSettingsThenReportedAsNotGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // The static field is reset so a value left by another test cannot change which screen
        // opens.
        AppHelper.permissionSettingsIntent = null;
        ArrayList<PermissionRequest> requests = new ArrayList<>();
        requests.add(new PermissionRequest(new String[]{Manifest.permission.CAMERA}, R.string.perm_camera, R.drawable.sel));
        Intent intent = new Intent(app, PermissionActivity.class).putExtra("data", requests);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        PermissionActivity activity = controller.get();

        // the explanation: the request's message as the title, its icon beneath
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.perm_camera), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so the icon sits above the text.
        assertNotNull(((TextView) dialog.findViewById(R.id.content)).getCompoundDrawables()[1]);
        dialog.findViewById(R.id.ok).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Only after OK in the explanation dialog is the runtime request made.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // denied with "don't ask again": this app's settings open; back from them it is still denied
        PermissionFragment fragment = (PermissionFragment) activity.getSupportFragmentManager().findFragmentByTag("perm");
        // Robolectric shows no system permission dialog, so the denial is delivered to the
        // fragment by hand, with request code 1000.
        fragment.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Pausing and resuming mimics leaving for the settings screen and coming back; the
        // permission is checked again on the way back.
        controller.pause().resume();

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Still RESULT_OK, but the extra is FALSE because CAMERA was never granted.
        assertEquals(Boolean.FALSE, shadow.getResultIntent().getSerializableExtra("data"));
        assertTrue(activity.isFinishing());
    }
}

package com.brivanix.kuaibao.permit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.permission.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void theFinishedWalkReachesTheHostWhichReturnsItsResult() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ArrayList<PermissionRequest> requests = new ArrayList<>();
        requests.add(new PermissionRequest(new String[]{Manifest.permission.CAMERA}, 0, 0));
        Intent intent = new Intent(app, PermissionActivity.class).putExtra("data", requests);

        // PermissionFragment reports 500 with "all granted" to its host's handleEvent
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Boolean.TRUE, shadow.getResultIntent().getSerializableExtra("data"));
        assertTrue(activity.isFinishing());
    }
}

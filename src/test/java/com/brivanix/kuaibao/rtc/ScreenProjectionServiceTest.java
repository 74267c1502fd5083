/*
 * Checks ScreenProjectionService. On start it registers itself with ProjectionManager, opens a
 * PeerSession with the uid from its intent and shows a floating stop button through
 * FloatWindowManager. Clicking that button closes the session, removes the window and brings
 * MainActivity up.
 */
package com.brivanix.kuaibao.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.webrtc.PeerConnection;

import app.floatwindow.FloatWindowManager;
import app.floatwindow.FloatWindowView;
import app.projection.ProjectionManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenProjectionServiceTest {

    @After
    public void forgetSingletons() {
        // Both managers are singletons held in static fields; clearing them keeps a service or
        // view from this test out of the next one.
        FloatWindowManager.instance = null;
        ProjectionManager.instance = null;
    }

    @Test
    public void sharingShowsTheStopButtonWhichEndsTheSessionRemovesTheWindowAndReturnsToMain() {
        Application app = RuntimeEnvironment.getApplication();
        ScreenProjectionService service = Robolectric.buildService(ScreenProjectionService.class,
                new Intent(app, ScreenProjectionService.class).putExtra("uid", "parent")).create().startCommand(0, 1).get();

        assertSame(service, ProjectionManager.getInstance().service);
        assertEquals("parent", service.peerSession.peerId);
        FloatWindowView view = FloatWindowManager.getInstance().floatView;
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        assertNotNull(view.getParent());
        assertTrue(windows.getViews().contains(view));
        // The window is added as an application overlay, so it floats above other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) view.getLayoutParams()).type);

        view.findViewById(R.id.stop_float).performClick();

        assertEquals(PeerConnection.SignalingState.CLOSED, service.peerSession.peerConnection.signalingState());
        assertNull(view.getParent());
        assertFalse(windows.getViews().contains(view));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The start comes from the application context rather than an activity, which on Android
        // requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}

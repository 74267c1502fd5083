/*
 * Follows RtcViewActivity from its launch on a dashboard to its destruction. The started intent
 * carries the member's uid, setup creates a PeerSession that already holds a local offer, and
 * destroying the activity closes the connection.
 */
package com.brivanix.kuaibao.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import app.projection.PeerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class RtcViewActivityTest {

    @Test
    public void viewingAMemberOffersToReceiveItsScreenAndLeavingClosesTheSession() {
        FragmentActivity dashboard = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RtcViewActivity.launch(dashboard, "u1");
        // launch only produces an intent; the activity is built from that intent next, so whatever
        // extras launch adds reach it.
        Intent started = shadowOf(dashboard).getNextStartedActivity();

        ActivityController<RtcViewActivity> controller = Robolectric.buildActivity(RtcViewActivity.class, started).setup();
        PeerSession session = controller.get().peerSession;
        PeerConnection connection = session.peerConnection;

        assertEquals("u1", session.peerId);
        assertEquals(PeerConnection.SignalingState.HAVE_LOCAL_OFFER, connection.signalingState());
        // An m=video line in the local SDP means the offer includes a video section for the
        // member's screen.
        assertTrue(connection.getLocalDescription().description.contains("m=video"));

        // Destroying the activity is enough to close the peer connection.
        controller.destroy();
        assertEquals(PeerConnection.SignalingState.CLOSED, connection.signalingState());
    }
}

// Stand-in for WebRTC's SdpObserver (org.webrtc): hears that a description was made or set. The
// stand-in peer connection never fails, so the failure callbacks are left out.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();
}

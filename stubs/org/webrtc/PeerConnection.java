// Stand-in for WebRTC's PeerConnection (org.webrtc), whose native side runs only on Android devices.
package org.webrtc;

public class PeerConnection {
    boolean closed;

    public void close() {
        closed = true;
    }
}

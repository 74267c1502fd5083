// Stand-in for WebRTC's PeerConnection (org.webrtc), whose native side runs only on Android devices.
// It makes offers and keeps the descriptions it is given, answering its SdpObserver at once; having
// no network or media side, it gathers no ICE candidates (its Observer is never called) and carries
// no video.
package org.webrtc;

import java.util.Random;

public class PeerConnection {
    SessionDescription localDescription;
    SignalingState state = SignalingState.STABLE;

    /**
     * An offer with a receive-only section for each kind of media the constraints ask to receive
     * ("OfferToReceiveVideo" = "true" gives a video section).
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(new Random().nextInt(Integer.MAX_VALUE))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.key.startsWith("OfferToReceive") && "true".equals(pair.value)) {
                sdp.append("m=").append(pair.key.substring(14).toLowerCase())
                        .append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=recvonly\r\n");
            }
        }
        // In this stub the observer is called before createOffer returns, and the same holds for
        // setLocalDescription; WebRTC calls back later from its signalling thread.
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        localDescription = description;
        state = SignalingState.HAVE_LOCAL_OFFER;
        observer.onSetSuccess();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SignalingState signalingState() {
        return state;
    }

    public void close() {
        state = SignalingState.CLOSED;
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, CLOSED
    }

    public static class IceServer {
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
    }
}

/*
 * Wraps one WebRTC peer connection and serves as its own observer, both for connection events and
 * for SDP results. offer() starts the exchange. When createOffer succeeds, onCreateSuccess
 * installs the offer as the local description, and onSetSuccess then logs the description's type.
 * ICE candidates gathered afterwards arrive one at a time at onIceCandidate, which turns each into
 * JSON for the log.
 */
package app.projection;

import org.json.JSONException;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;

import app.core.Logger;
import app.util2.AppUtils;

/**
 * One screen-projection call with another device: its peer connection, and the offer and ICE
 * candidates that connection makes. Candidates travel as AppUtils.toJson's {"label","id",
 * "candidate"}, read back on the other side by parseIceCandidate; the first commit holds no
 * channel that carries them or the offer between the two devices, so both are only logged.
 */
public class PeerSession implements PeerConnection.Observer, SdpObserver {
    /**
     * The member or device at the other end.
     */
    public final String peerId;
    public final PeerConnection peerConnection;

    public PeerSession(String peerId) {
        this.peerId = peerId;
        // The factory uses default options and the connection gets an empty ICE server list, so
        // without STUN or TURN entries only local host candidates are gathered.
        peerConnection = PeerConnectionFactory.builder().createPeerConnectionFactory()
                .createPeerConnection(new ArrayList<PeerConnection.IceServer>(), this);
    }

    /**
     * The viewer's side: asks to receive the other device's screen.
     */
    public void offer() {
        MediaConstraints constraints = new MediaConstraints();
        // Asks to receive video without adding any local track, so the offer describes a
        // receive-only video stream.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(this, constraints);
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        peerConnection.setLocalDescription(this, description);
    }

    @Override
    public void onSetSuccess() {
        Logger.info("PeerSession", peerId + " " + peerConnection.getLocalDescription().type);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        try {
            Logger.info("PeerSession", peerId + " " + AppUtils.toJson(candidate));
        } catch (JSONException e) {
            Logger.error("PeerSession", "candidate", e);
        }
    }
}

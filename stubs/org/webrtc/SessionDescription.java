// Stand-in for WebRTC's SessionDescription (org.webrtc): an SDP offer and its text.
package org.webrtc;

public class SessionDescription {
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public enum Type {
        OFFER
    }
}

// Stand-in for WebRTC's PeerConnectionFactory (org.webrtc), whose native library loads only on
// Android devices: initialisation records its options and loads nothing; the factory makes the
// stand-in peer connections.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {
    static InitializationOptions options;

    public static void initialize(InitializationOptions options) {
        PeerConnectionFactory.options = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        // The ICE servers and the observer are ignored in this stub, while WebRTC gathers
        // candidates from those servers and reports them to the observer.
        return new PeerConnection();
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            // In this stub the factory is made even if initialize was never called, while WebRTC's
            // builder throws in that case.
            return new PeerConnectionFactory();
        }
    }

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableInternalTracer;

        InitializationOptions(Context applicationContext, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            final Context applicationContext;
            boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableInternalTracer);
            }
        }
    }
}

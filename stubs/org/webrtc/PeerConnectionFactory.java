// Stand-in for WebRTC's PeerConnectionFactory (org.webrtc), whose native library loads only on
// Android devices: initialisation records its options and loads nothing.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    static InitializationOptions options;

    public static void initialize(InitializationOptions options) {
        PeerConnectionFactory.options = options;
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

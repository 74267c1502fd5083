package app.floatwindow;

import android.view.View;

import com.brivanix.kuaibao.rtc.ScreenProjectionService;

import org.webrtc.PeerConnection;

import app.projection.PeerSession;
import app.projection.ProjectionManager;

public class StopFloatClickListener implements View.OnClickListener {

    public final FloatWindowView owner;

    public StopFloatClickListener(FloatWindowView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Does nothing until the view has a listener. showFloatView always sets one.
        if (owner.listener != null) {

            // Each link may be null. The peer connection is closed only when all of them exist,
            // but the window is dismissed either way.
            ScreenProjectionService service = ProjectionManager.getInstance().service;
            if (service != null) {
                PeerSession session = service.peerSession;
                if (session != null) {
                    PeerConnection pc = session.peerConnection;
                    if(pc != null){
                        pc.close();
                    }
                }
            }

            FloatWindowManager.getInstance().dismissAndReturn();
        }
    }
}

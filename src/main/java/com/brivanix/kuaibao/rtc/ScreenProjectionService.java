package com.brivanix.kuaibao.rtc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.floatwindow.FloatWindowManager;
import app.projection.PeerSession;
import app.projection.ProjectionManager;

/**
 * Shares this device's screen with the viewer named by the "uid" extra: each start opens a new
 * peer session and shows the floating stop button. What would start it (the viewer's request)
 * is not in the first commit.
 */
public class ScreenProjectionService extends Service {
    public PeerSession peerSession;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ProjectionManager.getInstance().service = this;
        peerSession = new PeerSession(intent.getStringExtra("uid"));
        FloatWindowManager.getInstance().showFloatView();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.brivanix.kuaibao.rtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.projection.PeerSession;

/**
 * Views a member device's screen: opens a peer session to it and offers to receive its screen;
 * leaving the screen ends the session.
 */
public class RtcViewActivity extends BaseActivity {
    public PeerSession peerSession;

    /**
     * From a member's dashboard: the member's id names the other end.
     */
    public static void launch(Activity activity, String uid) {
        start(activity, uid);
    }

    /**
     * From a member's device list: the device's id names the other end.
     */
    public static void start(Activity activity, String deviceId) {
        activity.startActivity(new Intent(activity, RtcViewActivity.class).putExtra("uid", deviceId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtc_view);
        ((TextView) findViewById(R.id.title)).setText(R.string.remote_screen_access);
        findViewById(R.id.back).setOnClickListener(this);

        peerSession = new PeerSession(getIntent().getStringExtra("uid"));
        peerSession.offer();
    }

    @Override
    protected void onDestroy() {
        peerSession.peerConnection.close();
        super.onDestroy();
    }
}

/*
 * Sets the title to the care-via-QR text, wires the back button, and adds a CareQrFragment to the
 * container view; the fragment does all the showing, and this screen keeps no state of its own.
 */
package com.brivanix.kuaibao.invite;

import android.os.Bundle;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.invite.CareQrFragment;

/**
 * The user's own care QR code, for a carer to scan with QRScanJoinActivity.
 */
public class UserQRCodeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_scan);
        ((TextView) findViewById(R.id.title)).setText(R.string.care_via_qr);
        findViewById(R.id.back).setOnClickListener(this);
        getSupportFragmentManager().beginTransaction().add(R.id.container, new CareQrFragment()).commit();
    }
}

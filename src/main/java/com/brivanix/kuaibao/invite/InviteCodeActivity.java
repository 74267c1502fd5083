/*
 * Requests the group's invite code on creation through an InviteCodeCallback, which is kept so
 * onDestroy can dispose it. The share button does nothing until the code field is non-null, then
 * opens the share dialog with the group name and code.
 */
package com.brivanix.kuaibao.invite;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.invite.InviteCodeCallback;
import app.invite.ShareDialogFragment;
import app.net.ApiClient;
import app.widget.CodeView;

/**
 * The invite code of a group (extras "group_id", "name"), asked of the backend on opening; share
 * hands it to the share dialog as a group code.
 */
public class InviteCodeActivity extends BaseActivity {
    public InviteCodeCallback codeRequest;
    public CodeView codeView;
    /**
     * Null until a code has been set; share checks it before doing anything.
     */
    public String code;
    public String name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_care_code);
        name = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.group_title)).setText(name);
        codeView = new CodeView(getWindow().getDecorView());
        findViewById(R.id.share_code).setOnClickListener(this);
        codeRequest = new InviteCodeCallback(this);
        // Subscribed with the kept callback rather than a queue slot, so disposing it in onDestroy
        // stops a reply that arrives after the screen is gone.
        ApiClient.applySchedulers(ApiClient.apiService.getInviteCode(getIntent().getStringExtra("group_id")))
                .subscribe(codeRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (codeRequest != null) {
            codeRequest.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        // share type 0 is a group code
        if (v.getId() == R.id.share_code && code != null) {
            ShareDialogFragment.show(getSupportFragmentManager(), name, code, 0);
        }
    }
}

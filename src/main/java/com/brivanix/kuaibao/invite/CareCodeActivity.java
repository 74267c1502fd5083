/*
 * Puts a title bar over a tabs fragment that receives this activity's extras unchanged as its
 * arguments, so the group id and name reach it under the same keys.
 */
package com.brivanix.kuaibao.invite;

import android.os.Bundle;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.invite.CareTabsFragment;

/**
 * The care invitation of a group (extras "uid" = group id, "name"): its code and QR tabs under the
 * title bar.
 */
public class CareCodeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_title_bar);
        ((TextView) findViewById(R.id.title)).setText(R.string.share_care_title);
        findViewById(R.id.back).setOnClickListener(this);
        CareTabsFragment tabs = new CareTabsFragment();
        tabs.setArguments(getIntent().getExtras());
        // Added to the window's content root, not to a container inside the title bar layout.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commit();
    }
}

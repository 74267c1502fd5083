/*
 * Shows a title bar reading "join group" and, under it, one of two fragments, chosen by the "care"
 * extra.
 */
package com.brivanix.kuaibao.group;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.base.ReportHost;
import app.client.core.group.JoinFragment;
import app.invite.CareQrFragment;

/**
 * Host for either the care or the join fragment. Host event 1 closes it.
 */
public class GroupJoinActivity extends BaseActivity implements ReportHost {
    @Override
    public void handleEvent(int event, int arg, Object data) {
        // Event codes other than 1 are ignored.
        if (event == 1) {
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the title bar comes from this layout. The fragment is placed in the activity's root
        // content view instead.
        setContentView(R.layout.custom_title_bar);
        ((TextView)findViewById(R.id.title)).setText(R.string.join_group);
        findViewById(R.id.back).setOnClickListener(this);
        Fragment fragment;
        FragmentManager  fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        Intent intent = getIntent();
        // With "care" set, CareQrFragment gets "data" = true. Otherwise JoinFragment is shown with
        // no arguments.
        if (intent.getBooleanExtra("care", false)) {
            Bundle args = new Bundle();
            args.putBoolean("data", true);
            fragment   = new CareQrFragment();
            fragment.setArguments(args);
        } else {
            fragment = new JoinFragment();
        }
        // android.R.id.content is the platform's root content container, so the fragment is laid
        // out over the whole window.
        ft.add(android.R.id.content, fragment);
        ft.commit();
    }
}

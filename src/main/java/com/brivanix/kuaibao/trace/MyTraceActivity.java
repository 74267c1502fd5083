/*
 * Shows the current user's trace report. onCreate sets the title, adds a list fragment to the
 * container with the current uid and a fixed interval of 14, and wires the share and back buttons.
 * The fragment reports back through handleEvent, where event 400 with a positive size enables
 * sharing and hides the empty view. A share click opens TraceShareActivity.
 */
package com.brivanix.kuaibao.trace;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.base.ReportHost;
import app.model.UserProfile;
import app.trace.TraceListFragment;

public class MyTraceActivity extends BaseActivity implements ReportHost {
    public View emptyView;
    public View shareButton;

    @Override
    public void handleEvent(int which, int size, Object raw) {
        // Only event 400 with at least one item changes the UI. A size of 0 or any other event
        // leaves both views as they were, so nothing here ever shows the empty view again.
        if (which == 400 && size > 0) {
            shareButton.setEnabled(true);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.share) {
            startActivity(new Intent(this, TraceShareActivity.class));
        } else {
            // The back button and any other view fall through to BaseActivity's handler.
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_trace);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.my_trace_report);

        FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        String uid = UserProfile.currentUid;
        Fragment fragment = new TraceListFragment();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        args.putInt("interval", 14);
        fragment.setArguments(args);
        // The "trace" tag lets the fragment be looked up again by tag through the fragment
        // manager.
        ft.add(R.id.container, fragment, "trace");
        ft.commit();

        // handleEvent dereferences emptyView and shareButton, so both must be assigned before
        // any result can arrive.
        emptyView = findViewById(R.id.empty);

        shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
    }
}

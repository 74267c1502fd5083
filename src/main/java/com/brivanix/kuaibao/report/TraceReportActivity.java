package com.brivanix.kuaibao.report;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivanix.kuaibao.gp.R;

import app.trace.TracePagerFragment;

/**
 * A member's traces: today, the last 7 and the last 30 days.
 */
public class TraceReportActivity extends MemberReportActivity {

    public TraceReportActivity() {
        super(R.string.trace_report);
    }

    @Override
    public void showReport(String uid) {
        Fragment pager = new TracePagerFragment();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        pager.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, pager).commit();
    }
}

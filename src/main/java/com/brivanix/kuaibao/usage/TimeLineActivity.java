/*
 * Hosts a PagedListFragment for a single app. The title comes from the app-name extra, and the
 * package name, interval and user id are copied into the fragment's arguments under key_bundle_
 * keys. Without an intent, only the back button is set up and no fragment is added.
 */
package com.brivanix.kuaibao.usage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.core.main.usage.PagedListFragment;

public class TimeLineActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_wraper);
        View backView = findViewById(R.id.back);
        backView.setOnClickListener(this);
        TextView titleView = findViewById(R.id.title);
        Intent intent = getIntent();
        if (intent != null) {
            String appName = intent.getStringExtra("key_extra_app_name");
            // A missing app name gives null, which TextView shows as empty text.
            titleView.setText(appName);
            String packageName = intent.getStringExtra("key_extra_package_name");
            // The interval falls back to 1 when the extra is absent.
            int day = intent.getIntExtra("key_extra_time_interval", 1);
            String uid = intent.getStringExtra("key_extra_user_id");
            FragmentManager fm = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            Fragment f = new PagedListFragment();
            Bundle args = new Bundle();
            // A missing user id or package name is passed on as null, because Bundle stores null
            // strings.
            args.putString("key_bundle_user_id", uid);
            args.putInt("key_bundle_interval", day);
            args.putString("key_bundle_package_name", packageName);
            f.setArguments(args);
            // The fragment is added without a tag.
            ft.add(R.id.container, f);
            ft.commit();
        }
    }
}

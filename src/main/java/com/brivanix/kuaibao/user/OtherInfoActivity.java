package com.brivanix.kuaibao.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.TaskQueue;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util.AppHelper;

/**
 * Another member's profile (extras user_id and group_id), loaded from the backend; the button
 * opens the member's management with the same extras.
 */
public class OtherInfoActivity extends MyInfoActivity {
    public final TaskQueue requests = new TaskQueue(1);

    @Override
    public String userId() {
        return getIntent().getStringExtra("user_id");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.action)).setText(R.string.label_manage);
        requests.put(0, ApiClient.applySchedulers(ApiClient.apiService.getVipInfo(userId(), -1L)).subscribeWith(new AuthObserver<UserProfile>() {
            @Override
            public void onResult(int code, UserProfile user) {
                if (user != null) {
                    AppHelper.updateProfile(user);
                    showProfile(user);
                }
            }
        }));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action) {
            startActivity(new Intent(this, MemoManagementActivity.class).putExtras(getIntent()));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requests.clear();
    }
}

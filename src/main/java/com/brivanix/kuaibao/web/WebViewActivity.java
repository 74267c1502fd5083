package com.brivanix.kuaibao.web;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import c.l.b.q;
import c.l.b.z;

import com.brivanix.kuaibao.gp.R;

import client.common.core.base.BaseActivity;
import client.common.core.base.ExtraKeys;
import app.model.UserProfile;
import client.common.core.event.BusEvent;
import client.common.core.event.EventBus;
import client.common.core.web.WebFragment;

public class WebViewActivity extends BaseActivity {
    public WebFragment webFragment;
    public boolean creditMode;

    @Override
    public void onEvent(int type, int code, Object o) {
        if (type == 1 || type == 2) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!webFragment.canGoBack()) {
            e_4.a();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        q fragmentManager = p();
        if (savedInstanceState != null) {
            Fragment fragment = fragmentManager.H(android.R.id.content);
            if (fragment instanceof WebFragment) {
                webFragment = (WebFragment) fragment;
            }
        }
        Intent intent = getIntent();
        if (webFragment == null) {
            webFragment = WebFragment.newInstance(intent.getIntExtra("layout", R.layout.fragment_webview2),
                    intent.getStringExtra(ExtraKeys.EXTRA_URL), intent.getStringExtra("title"));
            z ft = new c.l.b.a(fragmentManager);
            ft.b(android.R.id.content, webFragment);
            ft.d();
        }
        creditMode = intent.getBooleanExtra("credit", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (creditMode && webFragment.loaded) {
            BusEvent event = new BusEvent(320, UserProfile.cachedAvatar);
            EventBus.instance.post(event);
        }
    }
}

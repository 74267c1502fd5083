/*
 * Hosts a single WebFragment that fills the content area, built from the intent's layout, url and
 * title extras. After recreation, the fragment the FragmentManager restores is reused rather than
 * adding a second one. Back goes to the framework only when canGoBack() is false. In credit mode,
 * a page that has loaded posts bus event 320 with the current uid when the screen is destroyed.
 */
package com.brivanix.kuaibao.web;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.base.ExtraKeys;
import app.model.UserProfile;
import app.event.BusEvent;
import app.event.EventBus;
import client.common.core.web.WebFragment;

public class WebViewActivity extends BaseActivity {
    public WebFragment webFragment;
    public boolean creditMode;

    @Override
    public void handleEvent(int type, int code, Object o) {
        // Bus events of type 1 or 2 close the page; code and payload are ignored.
        if (type == 1 || type == 2) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!webFragment.canGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
            if (fragment instanceof WebFragment) {
                webFragment = (WebFragment) fragment;
            }
        }
        Intent intent = getIntent();
        // Reached on first launch, or when no WebFragment was found under android.R.id.content.
        // The layout extra falls back to fragment_webview2.
        if (webFragment == null) {
            webFragment = WebFragment.newInstance(intent.getIntExtra("layout", R.layout.fragment_webview2),
                    intent.getStringExtra(ExtraKeys.EXTRA_URL), intent.getStringExtra("title"));
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(android.R.id.content, webFragment);
            ft.commit();
        }
        creditMode = intent.getBooleanExtra("credit", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (creditMode && webFragment.loaded) {
            BusEvent event = new BusEvent(320, UserProfile.currentUid);
            EventBus.instance.post(event);
        }
    }
}

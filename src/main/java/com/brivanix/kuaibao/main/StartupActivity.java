/*
 * Acts as the entry point that avoids restarting the launch flow. When more than one activity is
 * counted and a current activity is known, it brings that activity's class back to the front;
 * otherwise it starts SplashActivity. It always finishes itself.
 */
package com.brivanix.kuaibao.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.base.BaseActivity;
import app.core.AppContext;

public class StartupActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppContext app = AppContext.instance;
        if (app.activityCount > 1) {
            Activity top = app.currentActivity;
            if (top != null) {
                // REORDER_TO_FRONT reuses the existing instance of that class rather than stacking
                // a new one.
                Intent intent = new Intent(this, top.getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, SplashActivity.class));
            }
        } else {
            startActivity(new Intent(this, SplashActivity.class));
        }

        finish();
    }
}

/*
 * Hosts PermissionFragment for the list of permission items passed in the data extra and returns
 * the fragment's result to the caller. Other event codes are ignored.
 */
package com.brivanix.kuaibao.permit;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.base.ReportHost;
import app.permission.PermissionFragment;

import java.io.Serializable;
import java.util.List;

public class PermissionActivity extends FragmentActivity implements ReportHost {

    @Override
    public void handleEvent(int code, int arg, Object data) {
        // Event 500 returns data as the data result. data must be Serializable or the cast throws.
        if (code == 500) {
            Intent result = new Intent().putExtra("data", (Serializable) data);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing data extra finishes the activity at once, without setting a result.
        List permissionItems = (List) getIntent().getSerializableExtra("data");
        if (permissionItems != null) {
            PermissionFragment.show(getSupportFragmentManager(), permissionItems, 0);
        } else {
            finish();
        }
    }
}

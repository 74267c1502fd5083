package com.brivanix.kuaibao.permit;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.base.ReportHost;
import app.permission.PermissionFragment;

import java.io.Serializable;
import java.util.List;

/**
 * Shows PermissionFragment for the list passed in the data extra. It finishes at once when the
 * extra is missing.
 */
public class PermissionActivity extends FragmentActivity implements ReportHost {

    @Override
    public void handleEvent(int eventId, int stage, Object obj) {
        // Event 500 returns obj as the data result. obj must be Serializable or the cast throws.
        if (eventId == 500) {
            Intent result = new Intent().putExtra("data", (Serializable) obj);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List permissionItems = (List) getIntent().getSerializableExtra("data");
        if (permissionItems != null) {
            PermissionFragment.show(getSupportFragmentManager(), permissionItems, 0);
        } else {
            finish();
        }
    }
}

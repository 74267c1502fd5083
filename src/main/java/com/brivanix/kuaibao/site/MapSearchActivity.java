/*
 * Map screen that returns a place picked on the map to the activity that started it. onCreate sets
 * activeDevice to a new Device(1, current uid) with p set to 0. The option button asks mapFragment
 * to resolve the marker's place, and event 108 then returns that result as the "data" extra with
 * RESULT_OK.
 */
package com.brivanix.kuaibao.site;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.site.BaseMapActivity;
import app.model.Device;
import app.model.UserProfile;

import java.io.Serializable;

public class MapSearchActivity extends BaseMapActivity {

    @Override
    public void handleEvent(int event, int respCode, Object result) {
        // Only event 108 ends the screen; every other event is ignored here.
        if (event == 108) {
            Intent i = new Intent()
                .putExtra("data", (Serializable)result);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.option) {
            // Does nothing while mapFragment is still null.
            if (mapFragment != null)
                mapFragment.pickSiteAtMarker();
        }
        else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activeDevice is set before the layout is inflated.
        activeDevice = new Device(1, UserProfile.currentUid);
        activeDevice.p = 0;
        setContentView(R.layout.activity_map_search);

        TextView option = findViewById(R.id.option);
        option.setText(R.string.add);
        option.setOnClickListener(this);

        findViewById(R.id.back).setOnClickListener(this);
    }
}

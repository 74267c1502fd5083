/*
 * Lets the user draw a circular area on a map for the uid passed in the intent, then saves it to
 * the server. onCreate adds an AreaMapFragment that gets the same uid and ties a seek bar to the
 * fragment's radius. It also starts loading the current area through AreaLoadCallback behind a
 * waiting dialog. Tapping the option button checks the address text and asks for confirmation. It
 * then copies the fragment's circle into its area and sends the area with saveArea. Both requests
 * sit in taskQueue so that onDestroy can clear them.
 */
package com.brivanix.kuaibao.site;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivanix.kuaibao.gp.R;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import app.base.BaseActivity;
import app.base.TaskQueue;
import app.site.AreaLoadCallback;
import app.site.AreaSaveCallback;
import app.dialog.ConfirmDialog;
import app.dialog.WaitingDialog;
import app.map.AreaMapFragment;
import app.model.GeoFence;
import app.model.SiteRecord;
import app.net.ApiClient;
import app.util2.AppUtils;

public class MapAreaActivity extends BaseActivity {
    /**
     * Shared by the seek bar listener and the save path; both read and write its area and
     * radiusCircle.
     */
    public AreaMapFragment mapFragment;
    public SeekBar seekBar;
    public EditText addressEdit;
    public String uid;
    /**
     * Sent as the record id of the saved area.
     */
    public long siteId;
    /**
     * Slot 0 holds the initial load and slot 1 the save. clear in onDestroy releases both.
     */
    public final TaskQueue taskQueue = new TaskQueue(2);

    @Override
    public void onClick(View view) {
        // Only the option button is handled here; every other view, such as back, goes to the base
        // class.
        int id = view.getId();
        if (id == R.id.option) {
            String address = addressEdit.getText().toString().trim();
            // The address is trimmed first, so text made only of spaces counts as empty and no
            // dialog opens.
            if (address.isEmpty()) {
                AppUtils.showShortToast(R.string.hint_site_area);
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.layoutRes = R.layout.dialog_note2;
            dialog.setMessage(R.string.tips_site_area_use);
            dialog.listener = which -> {
                // Other buttons close the dialog without saving.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AreaMapFragment fragment = mapFragment;
                    Circle radiusCircle = fragment.radiusCircle;
                    // With no circle drawn, the area keeps its current values, such as a radius
                    // set by the seek bar, and its type is left as it is.
                    if (radiusCircle != null) {
                        LatLng center = radiusCircle.getCenter();
                        GeoFence geoFence = fragment.area;
                        geoFence.latitude = center.latitude;
                        geoFence.longitude = center.longitude;
                        // The radius is cut to whole metres, so a circle of 1500.7 m is sent as
                        // 1500.
                        geoFence.radius = (int)fragment.radiusCircle.getRadius();
                        fragment.area.type = 0;
                    }
                    SiteRecord request = new SiteRecord();
                    GeoFence area = fragment.area;
                    // Longitude comes first, so a centre at latitude 31.2 and longitude 121.5 is
                    // sent as [121.5, 31.2].
                    request.coordinates = new Double[] {area.longitude, area.latitude};
                    request.radius = area.radius;
                    request.p = area.type;
                    request.careid = uid;
                    request.alias = address;
                    request.id = siteId;

                    WaitingDialog waitDialog = new WaitingDialog(this);
                    waitDialog.layoutRes = R.layout.dialog_waiting;
                    waitDialog.setMessage(R.string.wait_save);
                    AreaSaveCallback saveCallback = new AreaSaveCallback(this);
                    ApiClient.applySchedulers(ApiClient.apiService.saveArea(request)).subscribe(saveCallback);
                    waitDialog.disposable = saveCallback;
                    waitDialog.show();
                    // The pending save is queued in slot 1, so onDestroy's clear reaches it
                    // if the screen closes first.
                    taskQueue.put(1, waitDialog);
                }
            };
            dialog.show();
        }
        else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_area);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.most_area);
        TextView option = findViewById(R.id.option);
        option.setText(R.string.save);
        option.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        Intent i = getIntent();
        // getStringExtra returns null when the caller gave no "uid", and that null then goes to
        // the fragment and to loadArea.
        uid = i.getStringExtra("uid");

        Bundle args = new Bundle();
        args.putSerializable("uid", uid);
        mapFragment = new AreaMapFragment();
        mapFragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.map_view, mapFragment);
        ft.commit();

        seekBar = findViewById(R.id.seek);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user's drag change the radius; progress set from code
                // leaves the area alone.
                if (fromUser) {
                    AreaMapFragment fragment = mapFragment;
                    // each step of the seek bar adds 500 m to the radius
                    int r = (progress + 1) * 500;
                    // Progress 0 gives 500 m and progress 3 gives 2000 m. The area radius is
                    // stored even when no circle exists yet, so a later save still sends it.
                    fragment.area.radius = r;
                    // The circle and its label can only follow the radius once the fragment has
                    // drawn a circle.
                    if (fragment.radiusCircle != null) {
                        fragment.radiusCircle.setRadius(r);
                        fragment.updateRadiusLabel(r);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        addressEdit = findViewById(R.id.edit_name);

        WaitingDialog waitDialog = new WaitingDialog(this);
        waitDialog.layoutRes = R.layout.dialog_waiting;
        waitDialog.setMessage(R.string.wait_load);
        AreaLoadCallback loadCallback = new AreaLoadCallback(this);
        // The load result is handled by AreaLoadCallback, which gets this activity so it can fill
        // in the screen.
        ApiClient.applySchedulers(ApiClient.apiService.loadArea(uid)).subscribe(loadCallback);
        waitDialog.disposable = loadCallback;
        waitDialog.show();
        taskQueue.put(0, waitDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing after super.onDestroy releases both the load in slot 0 and any save in slot 1.
        taskQueue.clear();
    }
}

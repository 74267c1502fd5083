/*
 * Edits one site, either a fixed slot or a user-added one, that arrives as the "data" Device. The
 * user can rename it (only when addr is 1), edit the site text and move the map marker. Pressing
 * finish saves at once when the marker is still on the stored coordinates. Otherwise it asks the
 * map fragment to look up the marker's place, which returns as event 108 and then saves. saveSite
 * posts bus events that depend on whose site it is and on whether the server returned a new id,
 * then hands the saved Device back to the caller. taskQueue slot 0 holds a bus subscriber for
 * locate results and slot 1 the pending save.
 */
package com.brivanix.kuaibao.site;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;
import com.google.android.gms.maps.model.LatLng;

import app.base.TaskQueue;
import app.event.BusEvent;
import app.event.EventBus;
import app.event.EventSubscriber;
import app.site.BaseMapActivity;
import app.geo.SiteMatcher;
import app.dialog.WaitingDialog;
import app.media.cache.ContactRepository;
import app.model.Device;
import app.model.PlaceRecord;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util2.AppUtils;

public class SiteEditActivity extends BaseMapActivity {
    public EditText siteEdit;
    public EditText aliasEdit;
    public final TaskQueue taskQueue = new TaskQueue(2);

    /**
     * Set when the locate button finds no cached place for the current user, and cleared by the
     * first matching location event.
     */
    public boolean locateRequested;

    /**
     * Sends activeDevice as it stands, so any callers must fill in alias and rsite before calling
     * it.
     */
    public final void saveSite() {
        WaitingDialog waitDialog = new WaitingDialog(this);
        waitDialog.layoutRes = R.layout.dialog_waiting;
        waitDialog.setMessage(R.string.wait_save);
        waitDialog.disposable = ApiClient.applySchedulers(ApiClient.apiService.saveSite(activeDevice))
            .subscribeWith(new AuthObserver() {
                @Override
                public void onResult(int code, Object data) {
                    Device result = (Device)data;
                    // Slot 1 holds this save's waiting dialog, so it is cancelled as soon as any
                    // result comes back.
                    taskQueue.cancel(1);
                    if (result != null) {
                        // For the user's own site, a returned id that differs from the sent one
                        // posts 2042; the same id posts 2041. For another user's site, 11 is
                        // posted only when that user's cached location matches the saved site.
                        if (UserProfile.currentUid.equals(activeDevice.uid)) {
                            if (activeDevice.id != result.id) {
                                BusEvent event = new BusEvent(2042, result);
                                EventBus.instance.post(event);
                            }
                            else {
                                BusEvent event = new BusEvent(2041, result);
                                EventBus.instance.post(event);
                            }
                        }
                        else {
                            PlaceRecord place = ContactRepository.locations.get(result.uid);
                            if (place != null && SiteMatcher.matches(result, place)) {
                                BusEvent event = new BusEvent(11, result.uid, place);
                                EventBus.instance.post(event);
                            }
                        }
                        setResult(RESULT_OK, new Intent().putExtra("data", result));
                        finish();
                    }
                    else {
                        // On a null result the screen stays open, so the user can try again.
                        AppUtils.showShortToast(R.string.save_failed);
                    }
                }
            });
        waitDialog.show();
        taskQueue.put(1, waitDialog);
    }

    @Override
    public void handleEvent(int event, int respCode, Object result) {
        switch (event) {
        case 108:
            saveSite();
            break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.option) {
            // Only user-added sites (addr 1) take the typed name; fixed slots keep the name they
            // already have.
            if (activeDevice.addr == 1) {
                activeDevice.alias = aliasEdit.getText().toString().trim();
                if (activeDevice.alias.isEmpty()) {
                    AppUtils.showShortToast(R.string.tips_site_name);
                    return;
                }
            }
            String site = siteEdit.getText().toString().trim();
            LatLng position = mapFragment.marker.getPosition();
            double[] latlng = new double[] {position.latitude, position.longitude};

            double lat = latlng[0], lng = latlng[1];
            // Stored coordinates are [longitude, latitude]. With none stored, lat and lng stay
            // equal to the marker, so the compare finds no move and the site is saved directly.
            if (activeDevice.coordinates != null && activeDevice.coordinates.length == 2) {
                lat = activeDevice.coordinates[1];
                lng = activeDevice.coordinates[0];
            }
            activeDevice.rsite = site;
            // a moved marker needs its address looked up again before saving
            if (Double.compare(latlng[0], lat) != 0 || Double.compare(latlng[1], lng) != 0) {
                mapFragment.pickSiteAtMarker();
            }
            else {
                saveSite();
            }
        }
        else if (id == R.id.locate) {
            // With a cached place the camera moves at once; otherwise event 502 asks for a
            // location and the subscriber in slot 0 waits for the answer.
            PlaceRecord place = ContactRepository.locations.get(UserProfile.currentUid);
            if (place == null) {
                locateRequested = true;
                BusEvent event = new BusEvent(502);
                EventBus.instance.post(event);
            }
            else {
                mapFragment.moveCamera(place.latitude, place.longitude, place.type);
            }
        }
        else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeDevice = (Device)getIntent().getSerializableExtra("data");
        if (activeDevice == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_site_edit);
        TextView option = findViewById(R.id.option);
        option.setText(R.string.comm_finish);
        option.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.locate).setOnClickListener(this);

        aliasEdit = findViewById(R.id.edit_name);
        // addr 2, 3 and 4 show the fixed names home, office and school. Any other value shows the
        // stored alias and enables the field for typing.
        switch (activeDevice.addr) {
        case 2:
            aliasEdit.setText(R.string.home);
            break;
        case 3:
            aliasEdit.setText(R.string.office);
            break;
        case 4:
            aliasEdit.setText(R.string.school);
            break;
        default:
            aliasEdit.setText(activeDevice.alias);
            aliasEdit.setEnabled(true);
            break;
        }

        siteEdit = findViewById(R.id.edit_site);
        siteEdit.setText(activeDevice.rsite);

        // The subscriber is held in slot 0, so the clear in onDestroy reaches it along with any
        // pending save.
        taskQueue.put(0, new EventSubscriber(true) {
            @Override
            public void onEvent(BusEvent event) {
                // Only the user's own first type-10 event after a locate request moves the camera
                // and fills the site field.
                if (locateRequested && event.code == 10 && UserProfile.currentUid.equals(event.target)) {
                    locateRequested = false;
                    PlaceRecord place = (PlaceRecord)event.payload;
                    mapFragment.moveCamera(place.latitude, place.longitude, place.type);
                    siteEdit.setText(place.site);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        taskQueue.clear();
    }
}

/*
 * Finds a place for a new site by text search or on a map. Typed text goes to Geocoder, prefixed
 * with the user's city when it is known. Results come back through onGeocodeResult and fill the
 * list. Picking a row builds a new Device(1, current uid) and returns it. Map search starts
 * MapSearchActivity and passes its result on unchanged. The city comes from the current user's
 * cached location, or from a reverse geocode when that record has no city.
 */
package com.brivanix.kuaibao.site;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.adapter.ItemEventListener;
import app.site.SiteSearchAdapter;
import app.geo.Geocoder;
import app.geo.SiteCallback;
import app.media.cache.ContactRepository;
import app.model.AddressInfo;
import app.model.Device;
import app.model.SiteLocation;
import app.model.PlaceRecord;
import app.model.UserProfile;

import java.util.Locale;

public class SiteSearchActivity extends BaseActivity implements TextView.OnEditorActionListener, ItemEventListener, SiteCallback {
    public final Geocoder geocoder;
    public String city;
    public SiteSearchAdapter adapter;

    public SiteSearchActivity() {
        // Built in the constructor with this activity, which implements SiteCallback, and the
        // device's default locale.
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    public void onItemEvent(int event, int respCode, Object result) {
        if (result instanceof SiteLocation) {
            SiteLocation location = (SiteLocation)result;
            Device siteInfo = new Device(1, UserProfile.currentUid);
            siteInfo.p = 0;
            // Coordinates use the same [longitude, latitude] order as the other site screens.
            siteInfo.coordinates = new Double[] {location.longitude, location.latitude};
            // The parts are joined with no separator, so city "A", district "B" and address "C"
            // give "ABC".
            siteInfo.site = location.city + location.district + location.address;
            // The address also becomes the default name that SiteAddActivity shows in its name
            // field.
            siteInfo.alias = location.address;
            setResult(RESULT_OK, new Intent().putExtra("data", siteInfo));
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // 1000 is the code used for MapSearchActivity; a cancelled map search, or one without
        // data, leaves this screen open.
        case 1000:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.search_map) {
            startActivityForResult(new Intent(this, MapSearchActivity.class), 1000);
        }
        else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_search);
        findViewById(R.id.back).setOnClickListener(this);

        EditText input = findViewById(R.id.edit_name);
        input.setOnEditorActionListener(this);

        findViewById(R.id.search_map).setOnClickListener(this);

        PlaceRecord place = ContactRepository.locations.get(UserProfile.currentUid);
        if (place != null) {
            city = place.city;
            // A reverse geocode runs only when the cached record has no city; with no cached place
            // at all, city stays null and searches use the raw text.
            if (TextUtils.isEmpty(city))
                geocoder.reverseGeocode(place.latitude, place.longitude, null);
        }

        RecyclerView list = findViewById(R.id.list);
        adapter = new SiteSearchAdapter(this);
        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        list.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any geocode requests still waiting when the screen closes.
        geocoder.requests.clear();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        String str = textView.getText().toString().trim();
        if (str.length() == 0) {
            // Returning false leaves an empty action unhandled, so the editor keeps its default
            // behaviour.
            return false;
        }
        if (!str.isEmpty()) {
            // A new search replaces the results of the last one.
            adapter.clear();
            if (city != null) {
                // Latin input is separated from the city name by a space
                char first = str.charAt(0);
                // A first letter from A to Z or a to z gets a space after the city; any other
                // first character is joined straight to the city name.
                if (first >= 'A' && first <= 'Z' || first >= 'a' && first <= 'z') {
                    geocoder.search(city + " " + str, null);
                }
                else {
                    geocoder.search(city + str, null);
                }
            }
            else {
                geocoder.search(str, null);
            }
        }
        return true;
    }

    @Override
    public void onGeocodeResult(int code, AddressInfo result, Object data) {
        if (result != null) {
            // Code 0 appends each result of the current search that has a site.
            if (code == 0) {
                // Results without a site are skipped and never added to the list.
                if (result.site != null) {
                    SiteLocation site = new SiteLocation(result.latitude, result.longitude, result.city, result.site, result.district);
                    int size = adapter.items.size();
                    adapter.items.add(site);
                    adapter.notifyItemInserted(size);
                }
            }
            else {
                if (result.city != null)
                    city = result.city;
            }
        }
    }
}

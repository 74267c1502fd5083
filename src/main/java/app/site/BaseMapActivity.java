/*
 * Embeds a SitePickerFragment into every layout set on this screen, handing it activeDevice as its
 * "data" argument.
 */
package app.site;

import android.os.Bundle;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.map.SitePickerFragment;
import app.model.Device;

/**
 * A screen whose layout holds a map (map_view) on which the user places activeDevice. Subclasses set
 * activeDevice before setContentView; the picker reports the found site as event 108.
 */
public class BaseMapActivity extends BaseActivity {
    public Device activeDevice;
    public SitePickerFragment mapFragment;

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated first so the map_view container exists when the fragment is
        // added. commit is asynchronous, so the fragment attaches slightly later, and each call
        // adds another fragment.
        super.setContentView(layoutResID);
        Bundle args = new Bundle();
        args.putSerializable("data", activeDevice);
        mapFragment = new SitePickerFragment();
        mapFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.map_view, mapFragment).commit();
    }
}

package app.dashboard;

import android.content.Intent;
import android.text.TextUtils;

import com.brivanix.kuaibao.control.ui.LockSettingActivity;
import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.rtc.RtcViewActivity;
import com.brivanix.kuaibao.site.MapAreaActivity;
import com.brivanix.kuaibao.site.SiteEditActivity;

import app.adapter.ItemEventListener;
import app.media.cache.ContactRepository;
import app.core.Logger;
import app.model.Device;
import app.model.LockState;
import app.model.PlaceRecord;
import app.net.ApiClient;
import app.util.AppHelper;
import app.util2.AppUtils;

/**
 * Handles the per-user more-menu. data carries the string resource id of the chosen entry.
 */
public class DashItemClickHandler implements ItemEventListener{
    public final DashboardFragment fragment;
    public final String uid;
    public final LockState status;

    public DashItemClickHandler(DashboardFragment dashboardFragment, String uid, LockState status) {
        this.fragment=dashboardFragment;
        this.uid=uid;
        this.status=status;
    }

    @Override
    public void onItemEvent(int id, int position, Object data) {
        // data must be a boxed Integer; anything else throws on the cast.
        int moreId = (int) data;


        if (moreId == R.string.end_care_relation) {

            io.reactivex.Observable request = ApiClient.applySchedulers(ApiClient.apiService.endCareRelation(uid));
            EndCareCallback callback = new EndCareCallback(fragment, uid);
            request.subscribe(callback);
            // Stored under key 6 so EndCareCallback can cancel it when the result arrives.
            fragment.disposables.put(6, callback);
        } else if (moreId == R.string.site_update) {

            Device device = new Device(1, uid);
            // With no saved place, the editor gets a Device holding only the uid.
            PlaceRecord place = ContactRepository.locations.get(uid);
            if (place != null) {

                // Longitude first, then latitude.
                device.coordinates = new Double[]{place.longitude, place.latitude};
                device.addr = place.addr;
                device.alias = place.alias;
                device.rsite = place.rsite;
                device.site = place.site;
                device.p = place.type;
                device.id = place.areaid;
            }

            fragment.startActivity(new Intent(fragment.getContext(), SiteEditActivity.class)
                    .putExtra("data", device));
        } else if (moreId == R.string.site_area) {

            fragment.startActivity(new Intent(fragment.getContext(), MapAreaActivity.class)
                    .putExtra("uid", uid)
            );
        } else if (moreId == R.string.remote_screen_access) {

            if (!TextUtils.isEmpty(uid)) {
                RtcViewActivity.launch(fragment.getActivity(), uid);
            }
        } else if (moreId == R.string.lock_screen) {
            Logger.info("LogCat", "isonlie dashboard:" + AppHelper.isClientOnline(status.id));

            // Lock settings open only for a non-empty id for which AppHelper.isClientOnline returns true.
            // Otherwise the user-offline toast is shown.
            if (!TextUtils.isEmpty(status.id) && AppHelper.isClientOnline(status.id)) {
                LockSettingActivity.launch(fragment.getActivity(), status.id, status.name);

            } else {
                AppUtils.showShortToast(R.string.user_offline);
            }
        }
    }

}

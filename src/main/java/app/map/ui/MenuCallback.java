package app.map.ui;

import android.content.Intent;

import com.brivanix.kuaibao.calendar.add.AddCalendarActivity;
import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.group.QRScanJoinActivity;
import com.brivanix.kuaibao.invite.UserQRCodeActivity;

import app.adapter.ItemEventListener;
import app.media.cache.ContactRepository;
import app.model.UserProfile;

/**
 * The entry chosen in the map tab's "add" menu: a schedule for the current group, or a member, who
 * a type-one profile scans and any other shows its own code to, as the home tab does.
 */
public class MenuCallback implements ItemEventListener {
    public final MapFragment fragment;

    public MenuCallback(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemEvent(int type, int position, Object data) {
        if (type != 1) {
            return;
        }
        if ((Integer) data == R.string.add_calendar_title) {
            fragment.startActivity(new Intent(fragment.getContext(), AddCalendarActivity.class).putExtra("extra_key_from_map", true));
        } else if (ContactRepository.getProfile(UserProfile.currentUid).isParent()) {
            fragment.startActivity(new Intent(fragment.getContext(), QRScanJoinActivity.class).putExtra("title", R.string.add_member));
        } else {
            fragment.startActivity(new Intent(fragment.getContext(), UserQRCodeActivity.class));
        }
    }
}

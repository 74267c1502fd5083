/*
 * Handles taps in HomeFragment's VIP popup by matching each row's title resource id. The VIP
 * center title opens the VIP center screen. The invite title opens the web view screen with a
 * fixed invite address and the credit extra set to true. A row with any other title does nothing.
 * Both screens start through the held fragment.
 */
package app.home;

import android.content.Intent;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.vip.VipCenterActivity;
import com.brivanix.kuaibao.web.WebViewActivity;

import app.adapter.ItemEventListener;
import app.base.ExtraKeys;
import app.popup.PopupMenuItem;

public class VipMenuClickListener implements ItemEventListener {
    public final HomeFragment home;

    public VipMenuClickListener(HomeFragment homeFragment) {
        this.home = homeFragment;
    }

    @Override
    public void onItemEvent(int code, int position, Object extra) {
        final PopupMenuItem item = (PopupMenuItem) extra;
        final int title = item.titleRes;
        if (title == R.string.vip_center) {
            home.startActivity(new Intent(home.getActivity(), VipCenterActivity.class));
        } else if (title == R.string.vip_invite) {
            home.startActivity(new Intent(home.getContext(), WebViewActivity.class).putExtra(ExtraKeys.EXTRA_URL, "https://www.app.example/share/invite").putExtra("credit", true));
        }
    }
}

/*
 * Inflates the upsell layout and makes its vip_center view open VipCenterActivity. The fragment
 * itself is the click listener, so onClick does not check which view was tapped.
 */
package app.vip;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.vip.VipCenterActivity;

import app.base.BaseFragment;

/**
 * Stands where a VIP-only page would be for a user without VIP: says what VIP gives and opens the
 * VIP centre.
 */
public class VipUpsellFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vip_upsell, container, false);
        view.findViewById(R.id.vip_center).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every click goes to the VIP centre, so any other view given this listener would open it
        // too.
        startActivity(new Intent(getContext(), VipCenterActivity.class));
    }
}

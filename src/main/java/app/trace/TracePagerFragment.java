/*
 * Three-tab pager of trace lists covering today, the last seven days and the last thirty days.
 * Each page is a TraceListFragment given this fragment's uid and an interval of 1, 7 or 30 days.
 * The thirty-day page is a VipUpsellFragment instead when the current user's profile is not VIP.
 * The uid is read from the arguments when the view is created.
 */
package app.trace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseTabFragment;
import app.media.cache.ContactRepository;
import app.model.UserProfile;
import app.vip.VipUpsellFragment;

public class TracePagerFragment extends BaseTabFragment {
    public static final int DEFAULT_TYPE = 0;

    /**
     * Set from the arguments in onViewCreated; getItem copies whatever value it holds at the
     * moment a page is created.
     */
    public String uid;

    @NonNull
    @Override
    public androidx.viewpager.widget.PagerAdapter createPagerAdapter() {
        FragmentManager manager = getChildFragmentManager();

        return new FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            public final String[] tabTitles = new String[]{
                getString(R.string.interval_today),
                getString(R.string.interval_lastest_seven),
                getString(R.string.interval_lastest_thirty)
            };

            @NonNull
            @Override
            public Fragment getItem(int position) {
                // The VIP check runs when the page is created, so the choice stays fixed for that
                // page instance.
                if (position == 2 && !ContactRepository.getProfile(UserProfile.currentUid).isVip()) {
                    return new VipUpsellFragment();
                }

                // The position picks the day count: 0 gives 1, 1 gives 7 and 2 gives 30, matching
                // the order of the tab titles.
                int intervalArray[] = { 1, 7, 30 };
                Fragment fragment = new TraceListFragment();
                Bundle data = new Bundle();

                data.putString("uid", uid);
                data.putInt("interval", intervalArray[position]);
                fragment.setArguments(data);

                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }

            @Override
            public int getCount() {
                return tabTitles.length;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle data = getArguments();
        if (data != null) {
            uid = data.getString("uid");
        }
    }

}

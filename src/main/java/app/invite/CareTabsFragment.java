/*
 * Hosts two tabs for joining a group's care: the code tab (CareCodeFragment) and the QR tab
 * (CareQrFragment). The pager adapter gives both pages this fragment's own arguments, so the
 * "name" and "uid" set on the tabs fragment reach each page. A top margin places the pager view
 * below the title bar.
 */
package app.invite;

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

public class CareTabsFragment extends BaseTabFragment {
    public static final int DEFAULT_TAB = 0;

    @NonNull
    @Override
    public androidx.viewpager.widget.PagerAdapter createPagerAdapter() {
        // The tab count comes from this array, so getItem only sees positions 0 and 1.
        final String tabTitles[] = {
            getString(R.string.care_via_code),
            getString(R.string.care_via_qr)
        };

        FragmentManager fm = getChildFragmentManager();

        // Only the visible page is resumed, so CareCodeFragment makes its request in onResume only
        // while its tab is the one shown.
        return new FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                if (position == 0) {
                    fragment = new CareCodeFragment();
                }
                else {
                    fragment = new CareQrFragment();
                }
                // Each page receives the tab fragment's arguments, which are where the pages read
                // "name" and "uid".
                fragment.setArguments(getArguments());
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

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The cast requires the parent to give margin layout params; the margin equals the title
        // bar height.
        layoutParams.topMargin = view.getContext().getResources().getDimensionPixelOffset(R.dimen.title_bar_height);
    }
}

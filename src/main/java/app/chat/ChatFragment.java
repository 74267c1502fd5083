/*
 * Chat tab screen: it inflates the shared pager layout and, through createPagerAdapter(), supplies
 * a ChatPagerAdapter holding the session list and moments pages.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentPagerAdapter;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseTabFragment;

public class ChatFragment extends BaseTabFragment {

    @Override
    public androidx.viewpager.widget.PagerAdapter createPagerAdapter() {
        // Pages use the child fragment manager, so they belong to this fragment;
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
        // state.
        return new ChatPagerAdapter(this, getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager, container, false);
    }
}

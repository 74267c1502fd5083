/*
 * Two-page adapter for the chat tab: position 0 is a new SessionListFragment and any other
 * position a new MomentFragment. Titles are read from string resources once, in the constructor,
 * and their array length sets the page count.
 */
package app.chat;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentPagerAdapter;

import com.brivanix.kuaibao.gp.R;

import app.moment.MomentFragment;

public class ChatPagerAdapter extends FragmentPagerAdapter {

    public final ChatFragment host;

    public final String[] titles;

    public ChatPagerAdapter(final ChatFragment fragment, androidx.fragment.app.FragmentManager fm, int behavior) {
        super(fm, behavior);
        this.host = fragment;
        // Order must match getItem(): index 0 titles the session list and index 1 the moments
        // page.
        titles = new String[]{fragment.getString(R.string.tab_chat), fragment.getString(R.string.tab_moment)};
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new SessionListFragment();
        }
        return new MomentFragment();
    }
}

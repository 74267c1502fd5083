package app.chat;

import androidx.fragment.app.Fragment;

import c.l.b.v;

import com.brivanix.kuaibao.gp.R;

import app.moment.MomentFragment;

/**
 * Two pages, sessions at position 0 and moments at 1. The page count follows titles.
 */
public class ChatPagerAdapter extends v {

    public final ChatFragment host;

    public final String[] titles;

    public ChatPagerAdapter(final ChatFragment fragment, c.l.b.q fm, int behavior) {
        super(fm, behavior);
        this.host = fragment;
        titles = new String[]{fragment.getString(R.string.tab_chat), fragment.getString(R.string.tab_moment)};
    }

    @Override
    public int c() {
        return titles.length;
    }

    @Override
    public CharSequence e(int position) {
        return titles[position];
    }

    @Override
    public Fragment l(int position) {
        // Any position other than 0 gives a MomentFragment, so titles and this branch must change
        // together.
        if (position == 0) {
            return new SessionListFragment();
        }
        return new MomentFragment();
    }
}

/*
 * Installs the subclass's pager adapter once the view exists; the inflated layout must contain a
 * view with id pager, since findViewById returns null otherwise and setAdapter would then fail.
 */
package app.base;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivanix.kuaibao.gp.R;

/**
 * A fragment of swiping tabs. Subclasses inflate a layout holding a ViewPager with id pager
 * (fragment_pager) and supply its pages.
 */
public abstract class BaseTabFragment extends BaseFragment {

    public abstract PagerAdapter createPagerAdapter();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = view.findViewById(R.id.pager);
        pager.setAdapter(createPagerAdapter());
    }
}

/*
 * Lets a banner add an overlay view with its own layout params, and tells that view on each page
 * change which page is shown out of how many.
 */
package app.view.banner;

import android.view.View;
import android.view.ViewGroup;

/**
 * A view laid over a Banner's pages (such as its indicator) that follows the page in view.
 */
public interface BannerPage {
    View getView();

    /**
     * Where the view sits inside the banner.
     */
    ViewGroup.LayoutParams getParams();

    void onPageSelected(int position, int count);
}

/*
 * Keeps a process-wide list of badge targets, each a weakly held view with a bit mask, and pushes
 * count changes to the targets whose mask shares a bit with the update's mask. While walking the
 * list, updateBadges also drops targets whose view has been collected.
 */
package app.badge;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BadgeManager {

    /**
     * Pairs a weakly held view with its mask and running count, so registering a view does not
     * keep it alive.
     */
    public static class BadgeTarget {

        public final WeakReference<View> viewRef;
        /**
         * Matched with a bitwise AND in updateBadges, e.g. a mask of 0b0101 receives an update for
         * 0b0100 but not one for 0b0010.
         */
        public int mask;
        public int count;

        public BadgeTarget(View view, int mask) {
            this.viewRef = new WeakReference<View>(view);
            this.mask = mask;
        }

        /**
         * count adds up every diff and the view shows the total, so 150 shows "+99"; a zero or
         * negative total hides the view.
         */
        public void applyCount(int diff) {
            count += diff;
            View view = viewRef.get();
            if (view != null) {
                if (count > 0) {
                    view.setVisibility(View.VISIBLE);
                    if (view instanceof TextView) {
                        ((TextView) view).setText(count > 99 ? "+99" : ("" + count));
                    }
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shared by every caller of this class; updateBadges removes stale entries from it in place.
     */
    final public static ArrayList<BadgeTarget> badges = new ArrayList<BadgeTarget>();
    public static final SparseIntArray badgeCounts = new SparseIntArray();

    public static void updateBadges(int mask, int update) {
        for (int i = 0, size = badges.size(); i < size; ++i) {
            BadgeTarget badge = badges.get(i);
            View view = badge.viewRef.get();
            if (view == null) {
                // view 已被回收, 移除该 badge
                badges.remove(i);
                // 并保持位置进行下一次循环
                --i;
                // The size bound is cached, so it must shrink with the list or the loop would
                // index past the new end.
                --size;
            } else if ((badge.mask & mask) != 0) {
                badge.applyCount(update);
            }
        }
    }
}

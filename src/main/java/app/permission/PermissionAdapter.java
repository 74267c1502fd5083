/*
 * Binds PermissionItem rows to a list, with the view type chosen from each item's type code.
 * ItemHolder shows a title, a summary and a checkbox. The checkbox state comes from an AppHelper
 * check picked by the item type, and an onNotify with code 110 re-runs that check. GroupHolder
 * renders a header row as two-line hint-colored text. Both holders receive the adapter itself as
 * their event listener.
 */
package app.permission;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.util2.AppUtils;

import app.util.AppHelper;

import com.brivanix.kuaibao.gp.R;

public class PermissionAdapter extends BaseListAdapter<ItemViewHolder<PermissionItem>, PermissionItem> {
    public PermissionAdapter(ItemEventListener listener) {
        super(listener);
    }
    @Override public ItemViewHolder<PermissionItem> onCreateViewHolder(ViewGroup parent, int type) {
        switch (type) {
        case 0:
            return new GroupHolder(createItemView(parent, R.layout.perm_list_group), this);
        case 1:
            return new ItemHolder(createItemView(parent, R.layout.perm_list_item1), this);
        default:
            return new ItemHolder(createItemView(parent, R.layout.perm_list_item2), this);
        }
    }
    @Override public int getItemViewType(int position) {
        int type = items.get(position).type;
        // type 0 marks a group header
        if (type == 0) {
            return 0;
        }
        // Any other type below 100, negatives included, gets view type 1, and 100 and above gets
        // view type 2. For example, item type 5 maps to 1 and item type 102 maps to 2.
        return type < 100 ? 1 : 2;
    }
    public static class ItemHolder extends ItemViewHolder {
        public final TextView titleView;
        public final TextView summaryView;
        public final View checkboxView;
        public ItemHolder(View view, ItemEventListener listener) {
            super(view, listener);
            titleView = view.findViewById(R.id.title);
            summaryView = view.findViewById(R.id.summary);
            checkboxView = view.findViewById(R.id.checkbox);
        }
        @Override public void setData(Object obj) {
            PermissionItem item = (PermissionItem) obj;
            data = item;
            boolean hasMore;
            // Types 1 to 5 get the perm_next tip appended to the title. Every other type,
            // including 6 and the 100+ range, shows the plain title.
            switch (item.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                hasMore = true;
                break;
            default:
                hasMore = false;
            }
            if (hasMore) {
                Resources resources = itemView.getResources();
                // Both resources are resolved to strings and concatenated, so the tip follows the
                // title text with no separator added here.
                titleView.setText(resources.getString(item.titleRes) + resources.getString(R.string.tips_perm_next));
            } else {
                titleView.setText(item.titleRes);
            }
            // INVISIBLE, not GONE, hides the checkbox for type 6 while keeping its space, so the
            // row stays aligned with the others.
            if (item.type == 6) {
                checkboxView.setVisibility(View.INVISIBLE);
            } else {
                checkboxView.setVisibility(View.VISIBLE);
            }
            summaryView.setText(item.summaryRes);
            // Runs last because refreshCheckedState reads the type from data, which was assigned
            // just above.
            refreshCheckedState();
        }
        /**
         * Only code 110 triggers a recheck, and the arg and obj values are ignored. Any other code
         * does nothing.
         */
        @Override public void onNotify(int what, int arg, Object obj) {
            switch (what) {
            case 110:
                refreshCheckedState();
                break;
            default:
                break;
            }
        }
        /**
         * Picks the AppHelper check from the item type. Any type without a case, such as 0 or 6,
         * counts as not granted.
         */
        public void refreshCheckedState() {
            boolean granted;
            Context context = itemView.getContext();
            switch (((PermissionItem) data).type) {
            case 1:
                granted = AppHelper.hasUsageStatsPermission(context);
                break;
            case 2:
                granted = AppHelper.hasOverlayPermission(context);
                break;
            case 3:
                granted = AppHelper.canWriteSettings(context);
                break;
            case 4:
                granted = AppHelper.hasNotificationPermission(context);
                break;
            case 5:
                granted = AppHelper.isIgnoringBatteryOptimizations(context);
                break;
            case 100:
                granted = AppHelper.hasStoragePermission(context);
                break;
            case 101:
                granted = AppHelper.hasCameraPermission(context);
                break;
            case 102:
                granted = AppHelper.hasLocationPermission(context);
                break;
            case 103:
                granted = AppHelper.hasBackgroundLocationPermission(context);
                break;
            case 104:
                granted = AppHelper.hasCalendarPermission(context);
                break;
            default:
                granted = false;
                break;
            }
            // The same holder serves several layouts. If the checkbox view is a TextView, it shows
            // enable or disable text; otherwise the grant is shown through its selected state.
            if (checkboxView instanceof TextView) {
                ((TextView) checkboxView).setText(granted ? R.string.enable : R.string.disable);
            } else {
                checkboxView.setSelected(granted);
            }
        }
    }
    public static class GroupHolder extends ItemViewHolder {
        public GroupHolder(View view, ItemEventListener listener) {
            super(view, listener);
            // Removes the root's click listener, so tapping a header runs no click handler.
            view.setOnClickListener(null);
        }
        @Override public void setData(Object obj) {
            PermissionItem item = (PermissionItem) obj;
            data = item;
            final View root = itemView;
            // The header layout's root must itself be a TextView, or this cast throws.
            TextView textView = (TextView) root;
            Context context = root.getContext();
            // Below API 23 the single-argument getColor is used; from 23 on, the theme-aware
            // overload is called with a null theme.
            int color = Build.VERSION.SDK_INT < 23 ? context.getResources().getColor(R.color.textHint)
                    : context.getResources().getColor(R.color.textHint, null);
            Resources resources = textView.getResources();
            AppUtils.setTwoLineText(textView, resources.getString(item.titleRes), resources.getString(item.summaryRes), color, 0);
        }
    }
}

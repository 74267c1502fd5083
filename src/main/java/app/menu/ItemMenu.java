/*
 * Shows a menu of string resources in an OptionsDialog and holds the item arrays that callers pass
 * to it.
 */
package app.menu;

import android.app.Activity;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.dialog.OptionsDialog;

/**
 * A bottom sheet of string items. The tapped item reaches the listener as (1, position, item),
 * where item is the very element of the array passed to show, so callers may compare by
 * reference. The sheet closes on the tap.
 */
public class ItemMenu {
    /**
     * The delete menu.
     */
    public static final Integer[] OPTIONS = {R.string.delete};

    /**
     * A member row's more menu on the dashboard (DashItemClickHandler).
     */
    public static final Integer[] dashItems = {R.string.site_update, R.string.site_area,
            R.string.remote_screen_access, R.string.lock_screen, R.string.end_care_relation};

    public static OptionsDialog show(Activity activity, Integer[] items, ItemEventListener listener) {
        OptionsDialog dialog = new OptionsDialog(activity);
        // The dialog is the adapter's listener: a row tap reaches the dialog, which closes itself
        // because dismissOnEvent is set and passes the event on to listener.
        MenuAdapter adapter = new MenuAdapter(dialog, R.layout.menu_item2);
        adapter.insertArray(0, items);
        dialog.adapter = adapter;
        dialog.layoutRes = R.layout.menu_list;
        dialog.dismissOnEvent = true;
        dialog.listener = listener;
        // Returned so that a caller can close the sheet itself.
        dialog.show();
        return dialog;
    }
}

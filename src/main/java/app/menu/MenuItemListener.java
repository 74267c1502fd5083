/*
 * Wraps an ItemEventListener so that the popup is dismissed before the callback receives the
 * unchanged type, position and item.
 */
package app.menu;

import app.adapter.ItemEventListener;

/**
 * Closes the popup on a tap and hands the tapped row on to the callback.
 */
public class MenuItemListener implements ItemEventListener {
    public final MenuPopup popup;
    public final ItemEventListener callback;

    public MenuItemListener(MenuPopup popup, ItemEventListener callback) {
        this.popup = popup;
        this.callback = callback;
    }

    @Override
    public void onItemEvent(int type, int position, Object data) {
        popup.dismiss();
        callback.onItemEvent(type, position, data);
    }
}

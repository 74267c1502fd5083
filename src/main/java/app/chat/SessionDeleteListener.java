/*
 * Menu listener for one session row. When the first ItemMenu option is picked, it removes the
 * session from UserCache and drops the row at the stored position. It also deletes the session's
 * unread messages and posts bus event 602. Any other choice does nothing.
 */
package app.chat;

import app.adapter.ItemEventListener;
import app.event.BusEvent;
import app.event.EventBus;
import app.util.AppHelper;
import app.menu.ItemMenu;
import app.media.cache.UserCache;
import app.chat.model.Session;

public class SessionDeleteListener implements ItemEventListener {

    public final SessionListFragment fragment;

    public final Session session;

    public final int position;

    public SessionDeleteListener(SessionListFragment sessionListFragment, Session session, int position) {
        this.fragment = sessionListFragment;
        this.session = session;
        this.position = position;
    }

    @Override
    public void onItemEvent(final int type, final int index, final Object data) {
        // The pick is matched by reference against the option object, not by index.
        if (data == ItemMenu.OPTIONS[0]) {
            UserCache.removeSession(session);
            // Uses the position captured when the menu opened, not the event's index.
            fragment.adapter.removeAt(position);
            AppHelper.deleteUnreadMessage(session.uid);
            BusEvent ev = new BusEvent(602);
            EventBus.instance.post(ev);
        }
    }
}

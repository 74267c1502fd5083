/*
 * Session list screen: it shows ContactRepository.sessions in a SessionAdapter, with an empty view
 * when there are none. Row events open a chat (1), offer a delete menu (2) or open a report dialog
 * built from InformAdapter (22). When the channel flag in AppSettings is set, the reported uids
 * are read from preferences and each session's informed flag is set from them. A bus subscriber
 * registered in onViewCreated keeps the list and empty view in step; it is held in a TaskQueue
 * that onDestroy clears.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.msg.MessageActivity;

import java.util.List;
import java.util.Set;

import app.base.BaseListFragment;
import app.base.TaskQueue;
import app.util2.AppUtils;
import app.dialog.OptionsDialog;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.menu.ItemMenu;
import app.media.cache.UserCache;
import app.chat.model.Session;
import app.media.cache.ContactRepository;
import app.model.GroupInfo;
import app.security.AppSettings;

public class SessionListFragment extends BaseListFragment {

    public SessionAdapter adapter;

    public LinearLayout emptyView;

    public Set<String> informedUids;

    /**
     * Holds the bus subscriber put in onViewCreated; cleared in onDestroy.
     */
    public final TaskQueue eventBus = new TaskQueue(2);

    @Override
    public void onItemEvent(int what, int index, Object data) {
        if (what == 1) {
            startActivity(new Intent(getContext(), MessageActivity.class).putExtra("uid", ((Session) data).uid));
        } else if (what == 2) {
            Session session = (Session) data;
            ItemMenu.show(getActivity(), ItemMenu.OPTIONS, new SessionDeleteListener(this, session, index));
        } else if (what == 22) {
            final Session session = (Session) data;
            // A session already reported only gets a toast, not a second dialog.
            if (session.informed) {
                AppUtils.showShortToast(R.string.informed);
            } else {
                final OptionsDialog dialog = new OptionsDialog(getActivity());
                InformAdapter adapter = new InformAdapter(dialog);
                // Item 0 stands in for the button pane at position 0, and the two string ids
                // become the choice rows.
                adapter.insertArray(adapter.items.size(),
                        new Integer[]{0, R.string.inform_illegal, R.string.inform_other});
                dialog.adapter = adapter;
                dialog.layoutRes = R.layout.menu_list;
                dialog.listener = new InformDialogListener(this, dialog, session, adapter);
                dialog.show();
            }
        }
    }

    public final void refreshInformed() {
        if (informedUids != null) {
            List<Session> sessions = ContactRepository.sessions;
            for (Session session : sessions) {
                // Every flag is overwritten, so a uid missing from the set is reset to false.
                session.informed = informedUids.contains(session.uid);
            }
        }
    }

    public final void refreshEmptyState() {
        // Checks the repository list, not the adapter's items.
        if (ContactRepository.sessions.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_session, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.clear();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyView = (LinearLayout) view.findViewById(R.id.session_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (AppSettings.huaweiChannel) {
            // Read only when AppSettings.huaweiChannel; otherwise informedUids stays null and the flags
            // are left alone.
            informedUids = getContext().getSharedPreferences("pref_app", Context.MODE_PRIVATE).getStringSet("informs", null);
        }
        // The adapter outlives the view: the first view builds it, and later views reuse it with
        // its current items.
        if (adapter == null) {
            adapter = new SessionAdapter(this);
            refreshInformed();
            adapter.setItems(ContactRepository.sessions);
        }
        refreshEmptyState();
        recyclerView.setAdapter(adapter);
        eventBus.put(0, new EventSubscriber(true) {
            @Override
            public void onEvent(final BusEvent event) {
                int code = event.code;
                if (code == 800) {
                    refreshEmptyState();
                    Session sess = (Session) event.payload;
                    // Event 800 appends the session carried as payload.
                    adapter.add(sess);
                } else if (code == 802) {
                    refreshEmptyState();
                    adapter.setItems(ContactRepository.sessions);
                } else if (code == 801) {
                    refreshEmptyState();
                    Session update = (Session) event.payload;
                    int position = adapter.indexOf(update);
                    // Event 801 moves an updated session to the top. At index 0 the row is only
                    // redrawn; elsewhere it is removed and reinserted at 0, and a session not in
                    // the list is simply inserted. For example, a session at index 3 moves to 0
                    // and rows 0 to 2 shift down by one.
                    if (position == 0) {
                        adapter.notifyItemChanged(0);
                    } else {
                        if (position != -1) {
                            adapter.removeAt(position);
                        }
                        adapter.insert(0, update);
                    }

                } else if (code == 810 || code == 602 || code == 603) {
                    // Events 810, 602 and 603 rebuild the whole list and reapply the informed
                    // flags; 602 is the event SessionDeleteListener posts.
                    refreshEmptyState();
                    refreshInformed();
                    adapter.setItems(ContactRepository.sessions);
                } else if (code == 409) {
                    refreshEmptyState();
                    GroupInfo group = (GroupInfo) event.payload;
                    // Event 409 renames a group session. The key is built from the group id, and
                    // only a row that is in the adapter is refreshed, with holder notice 13.
                    Session session = UserCache.findSession(Session.buildKey(group.id));
                    if (session != null) {
                        session.name = group.name;
                        int pos = adapter.items.indexOf(session);
                        if (pos != -1) {
                            adapter.notifyHolders(13, pos, session);
                        }
                    }
                }
            }
        });
    }
}

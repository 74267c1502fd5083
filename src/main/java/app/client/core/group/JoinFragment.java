/*
 * A one-field screen. OK sends the trimmed key through ApiClient with its schedulers applied, and
 * an AuthObserver handles the answer. The observer is kept in a TaskQueue, which is cleared when
 * the fragment is destroyed.
 */
package app.client.core.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseFragment;
import app.base.TaskQueue;
import app.event.BusEvent;
import app.event.EventBus;
import app.model.GroupInfo;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util2.AppUtils;

/**
 * Joins a group by its invite key. The joined group becomes the current one (pref group_id), is
 * broadcast as event 2010, and the host hears 1 to close; an expired or wrong key shows a tip.
 */
public class JoinFragment extends BaseFragment {
    public final TaskQueue requests = new TaskQueue(1);
    public EditText keyEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        keyEditor = view.findViewById(R.id.editor);
        view.findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requests.clear();
    }

    @Override
    public void onClick(View v) {
        String key = keyEditor.getText().toString().trim();
        // Clicks from other views, and a key that is empty after trimming, send nothing.
        if (v.getId() != R.id.ok || key.isEmpty()) {
            return;
        }
        AuthObserver<GroupInfo> observer = new AuthObserver<GroupInfo>() {
            @Override
            public void onResult(int code, GroupInfo group) {
                if (group != null) {
                    // The id is stored before the broadcast, so a receiver of event 2010 that
                    // reads group_id already finds the new group. Event 1 then goes to the host
                    // with the group as data.
                    AppUtils.putStringPref(requireContext(), "pref_app", "group_id", group.id);
                    EventBus.subject.onNext(new BusEvent(2010, group));
                    dispatchEvent(1, 0, group);
                } else if (code == -8) {
                    AppUtils.showShortToast(R.string.tips_invite_expired);
                } else if (code == -4) {
                    AppUtils.showShortToast(R.string.tips_invite_code_incorrect);
                }
            }
        };
        ApiClient.applySchedulers(ApiClient.apiService.joinGroup(key)).subscribe(observer);
        // Every request is stored under the same key 0, after its subscription has started.
        requests.put(0, observer);
    }
}

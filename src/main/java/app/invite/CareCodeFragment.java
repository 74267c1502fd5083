/*
 * Shows a group's care code: the group id and name come from the fragment arguments, the code is
 * fetched from the server on resume, drawn into a CodeView, and can be shared through
 * ShareDialogFragment. The code field also acts as a cache, so a recreated view shows a code
 * fetched earlier without asking again. The pending request's observer is kept in loader slot 0
 * until the fragment is destroyed.
 */
package app.invite;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseFragment;
import app.base.TaskQueue;
import app.model.CareSettings;
import app.model.ResponseStatus;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.widget.CodeView;

public class CareCodeFragment extends BaseFragment {
    /**
     * One-slot queue; slot 0 holds the observer of the care code request.
     */
    public final TaskQueue loader = new TaskQueue(1);

    public String groupId;
    public String groupName = "";
    /**
     * Null until the server answers; while it is null, each onResume asks again and the share
     * button does nothing.
     */
    public String code;

    /**
     * Set in onViewCreated and cleared in onDestroyView, so the null check in the observer drops a
     * reply that arrives after the view is gone.
     */
    public CodeView codeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_care_code, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        loader.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        codeView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // groupId is null only before onViewCreated has run, and a known code skips the request.
        if (groupId != null && code == null) {
            AuthObserver observer = new AuthObserver() {
                @Override
                public void onResult(int id, Object data) {
                    ResponseStatus rs = (ResponseStatus) data;

                    // The code is stored only when there is a view to show it in, so a reply after
                    // onDestroyView leaves code null and the next resume fetches again.
                    if (rs != null && codeView != null) {
                        codeView.setCode(rs.code);
                        code = rs.code;
                    }
                }
            };
            ApiClient.applySchedulers(ApiClient.service.requestCareCode(groupId, new CareSettings(true)))
                .subscribe(observer);
            loader.put(0, observer);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle data = getArguments();
        if (data != null) {
            groupName = data.getString("name");
            groupId = data.getString("uid");
        }
        else {
            // Without arguments groupId is still set non-null, so onResume still issues a request.
            groupId = "";
        }

        ((TextView) view.findViewById(R.id.group_title)).setText(groupName);

        codeView = new CodeView(view);
        // Restores a code fetched before the view was recreated.
        if (code != null) {
            codeView.setCode(code);
        }

        view.findViewById(R.id.share_code).setOnClickListener(this);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View view) {
        int id = view.getId();

        // share type 1 is a care code
        if (id == R.id.share_code && code != null) {
            ShareDialogFragment.show(getParentFragmentManager(), groupName, code, 1);
        }
    }
}

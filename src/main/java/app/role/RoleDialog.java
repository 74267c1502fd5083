/*
 * Shows the role choice as a non-cancelable dialog whose four buttons share one click handler.
 */
package app.role;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseDialogFragment;

/**
 * The role choice after the first sign-in. The host hears event 111 with the choice: 0 parent,
 * 1 child, 3 elder (roles 1, 2 and 3), 2 exit. It closes only through a choice.
 */
public class RoleDialog extends BaseDialogFragment {

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Maps the clicked view to a choice code: role_parent gives 0, role_child 1, role_elder 3,
        // and any other view, the cancel button included, gives 2.
        int choice = id == R.id.role_parent ? 0 : id == R.id.role_child ? 1 : id == R.id.role_elder ? 3 : 2;
        // Dismisses first, so the host handling event 111 finds the dialog already closing.
        dismiss();
        dispatchEvent(111, choice, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        View view = inflater.inflate(R.layout.dialog_role, container, false);
        view.findViewById(R.id.role_parent).setOnClickListener(this);
        view.findViewById(R.id.role_child).setOnClickListener(this);
        view.findViewById(R.id.role_elder).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        return view;
    }
}

package app.base;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's dialog fragments. Results go to the host through dispatchEvent, the same way
 * as from BaseFragment.
 */
public class BaseDialogFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }

    /**
     * Reports to the parent fragment when it is a report host, otherwise to the activity when it
     * is one. With neither the event is dropped.
     */
    public void dispatchEvent(int code, int arg, Object data) {
        Fragment parent = getParentFragment();
        if (parent instanceof ReportHostActivity) {
            ((ReportHostActivity) parent).handleEvent(code, arg, data);
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof ReportHostActivity) {
                ((ReportHostActivity) activity).handleEvent(code, arg, data);
            }
        }
    }
}

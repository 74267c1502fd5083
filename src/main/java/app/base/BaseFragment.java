/*
 * Routes fragment events one level up: the static dispatchEvent checks the direct parent fragment,
 * then the activity, for the ReportHost interface, and both fragments and dialog fragments use it.
 */
package app.base;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's fragments. Events go up through dispatchEvent and come in through
 * handleEvent.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }

    /**
     * Receives events from the host or from child fragments; the default ignores them.
     */
    public void handleEvent(int code, int arg, Object data) {
    }

    /**
     * Returns true when the fragment consumed the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Reports to the parent fragment when it is a report host, otherwise to the activity when it
     * is one. With neither the event is dropped.
     */
    public void dispatchEvent(int code, int arg, Object data) {
        dispatchEvent(this, code, arg, data);
    }

    /**
     * The routing of dispatchEvent, shared with BaseDialogFragment.
     */
    public static void dispatchEvent(Fragment fragment, int code, int arg, Object data) {
        Fragment parent = fragment.getParentFragment();
        // Only the direct parent is checked. BaseFragment does not itself implement ReportHost, so
        // a parent receives events only if its class adds that interface; otherwise they skip to
        // the activity.
        if (parent instanceof ReportHost) {
            ((ReportHost) parent).handleEvent(code, arg, data);
        } else {
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof ReportHost) {
                ((ReportHost) activity).handleEvent(code, arg, data);
            }
        }
    }
}

/*
 * Gives dialog fragments the same upward event path as ordinary fragments by delegating to
 * BaseFragment's static router; the click handler does nothing unless overridden.
 */
package app.base;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments. Results go to the host through dispatchEvent, the same way
 * as from BaseFragment.
 */
public class BaseDialogFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }

    /**
     * Reports to the host the same way as BaseFragment.dispatchEvent.
     */
    public void dispatchEvent(int code, int arg, Object data) {
        BaseFragment.dispatchEvent(this, code, arg, data);
    }
}

/*
 * Shows a dialog that can only be left through its ok button, asking for usage access and overlay
 * permission. The back key is consumed, outside touches don't cancel, and the cancel button is
 * hidden. Row taps open the matching AppHelper settings or request. Each onResume compares both
 * grants with stored flags, notifies holders with code 110 when one changed, and enables ok only
 * when both are granted. Ok dispatches event 501 and then dismisses.
 */
package app.permission;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.base.BaseDialogFragment;
import app.util2.AppUtils;

import app.util.AppHelper;

import com.brivanix.kuaibao.gp.R;

public class PermissionOptionDialog extends BaseDialogFragment implements DialogInterface.OnKeyListener, ItemEventListener {
    static {
        showCount = 0;
    }
    public TextView okButton;
    public PermissionAdapter adapter;
    public static final int showCount;
    public boolean usageGranted;
    public boolean floatingGranted;
    @Override public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        // Together with the key listener, this leaves the ok button as the dialog's only way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);
        return dialog;
    }
    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true for the back key consumes it, on both down and up events, so back never
        // closes the dialog. Any other key is passed on.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
    @Override public void onItemEvent(int event, int arg, Object data) {
        // The cast assumes every event 1 carries a PermissionItem. A toast appears only when the
        // AppHelper call returns true.
        if (event == 1) {
            switch (((PermissionItem) data).type) {
            case 1: // app usage
                if (AppHelper.openUsageAccessSettings(getActivity())) {
                    AppUtils.showShortToast(R.string.permission_granted);
                }
                break;
            case 2: // floating window
                if (AppHelper.requestOverlayPermission(getActivity())) {
                    AppUtils.showShortToast(R.string.permission_granted);
                }
                break;
            default:
                break;
            }
        }
    }
    @Override public void onClick(View view) {
        // Only ok is handled, since cancel is hidden in onViewCreated.
        if (view.getId() == R.id.ok) {
            // The event is dispatched before dismiss, while the fragment is still attached.
            dispatchEvent(501, 0, null);
            dismiss();
        }
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_perm_option, container, false);
    }
    @Override public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new PermissionAdapter(this) {
            @Override public ItemViewHolder<PermissionItem> onCreateViewHolder(ViewGroup parent, int type) {
                switch (type) {
                case 1:
                    return new ItemHolder(createItemView(parent, R.layout.perm_list_item3), this);
                case 2:
                    return new ItemHolder(createItemView(parent, R.layout.perm_list_item4), this);
                default:
                    return super.onCreateViewHolder(parent, type);
                }
            }
        };
        recyclerView.setAdapter(adapter);
        // Hiding cancel with GONE removes its space as well as the button.
        view.findViewById(R.id.cancel).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.perm_recommend);
        ((TextView) view.findViewById(R.id.summary)).setText(R.string.perm_summary1);
        okButton = view.findViewById(R.id.ok);
        okButton.setText(R.string.go_home);
        okButton.setOnClickListener(this);
    }
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Theme 0 lets the DialogFragment pick the default theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0);
    }
    @Override public void onResume() {
        super.onResume();
        // Rows are added only on the first resume. Every resume re-reads both states and refreshes
        // only when a flag changed.
        if (adapter.getItemCount() == 0) {
            PermissionItem item = new PermissionItem(1, R.string.perm_app_usage, R.string.perm_app_usage_info);
            int size = adapter.items.size();
            adapter.items.add(item);
            adapter.notifyItemInserted(size);
            item = new PermissionItem(2, R.string.perm_floating_window, R.string.perm_floating_window_info);
            size = adapter.items.size();
            adapter.items.add(item);
            adapter.notifyItemInserted(size);
        }
        {
            Context context = getContext();
            boolean granted = AppHelper.hasUsageStatsPermission(context);
            // Both flags start false, so a permission already granted at the first resume flips
            // its flag and triggers a notify.
            if (usageGranted != granted) {
                usageGranted = granted;
                adapter.notifyHolders(110, 0, Boolean.TRUE);
            }
            granted = AppHelper.hasOverlayPermission(context);
            if (floatingGranted != granted) {
                floatingGranted = granted;
                adapter.notifyHolders(110, 1, Boolean.TRUE);
            }
        }
        // Both flags are read on every resume, the first included, so ok is enabled as soon as
        // both permissions are granted.
        boolean enabled = usageGranted && floatingGranted;
        okButton.setEnabled(enabled);
        // The tint shows the state: textMain1 when enabled, textMain10 when disabled, drawn
        // SRC_ATOP over the background. This requires the button to have a background drawable.
        okButton.getBackground().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), enabled ? R.color.textMain1 : R.color.textMain10), PorterDuff.Mode.SRC_ATOP));
    }
    @Override public void onDestroyView() {
        super.onDestroyView();
        okButton = null;
        // Both fields point into the destroyed view hierarchy. onViewCreated assigns them again.
        adapter = null;
    }
}

/*
 * Lists optional permissions in a PermissionAdapter and handles taps on them. The first onResume
 * fills the rows according to the API level. Later resumes only send code 110 so holders recheck
 * their grant state. A row event 1 is routed by item type to the matching AppHelper request or
 * settings call. Every dismissal dispatches event 502.
 */
package app.permission;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.base.BaseDialogFragment;
import app.util2.AppUtils;
import app.media.cache.ContactRepository;
import app.dialog.ConfirmDialog;

import app.util.AppHelper;

import com.brivanix.kuaibao.gp.R;

public class PermissionListDialog extends BaseDialogFragment implements ItemEventListener {
    static {
        showCount = 0;
    }
    public PermissionAdapter adapter;
    public static final int showCount;
    /**
     * Only event 1, a row tap whose data is a PermissionItem, is acted on. Any other event is
     * ignored.
     */
    @Override public void onItemEvent(int event, int arg, Object data) {
        if (event == 1) {
            switch (((PermissionItem) data).type) {
            case 4: // notification
                if (AppHelper.requestNotificationAccess(getActivity())) {
                    AppUtils.showShortToast(R.string.permission_granted);
                }
                break;
            // Write settings only opens the request, with no toast, unlike the notification and
            // battery cases around it.
            case 3:
                AppHelper.requestWriteSettings(getActivity());
                break;
            case 5: // battery saving
                if (AppHelper.requestIgnoreBatteryOptimizations(getActivity())) {
                    AppUtils.showShortToast(R.string.permission_granted);
                }
                break;
            case 6: // auto start
                // On Huawei devices, AppHelper.openAutoStartSettings runs only after the autoboot explanation is confirmed
                // with the positive button. Other devices call it directly.
                if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                    ConfirmDialog dialog = new ConfirmDialog(getActivity());
                    dialog.layoutRes = R.layout.dialog_autoboot;
                    dialog.animationRes = R.style.DialogAnimation;
                    dialog.listener = new ConfirmDialog.OnConfirmListener() {
                        @Override public void onButtonClick(int button) {
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                AppHelper.openAutoStartSettings();
                            }
                        }
                    };
                    dialog.show();
                } else {
                    AppHelper.openAutoStartSettings();
                }
                break;
            // For location, a true result shows tips_revoke_perm rather than permission_granted.
            // The request code passed is 0.
            case 102: // location
                if (AppHelper.requestLocationPermissions(getActivity(), 0)) {
                    AppUtils.showShortToast(R.string.tips_revoke_perm);
                }
                break;
            case 103: // background location
                if (AppHelper.requestBackgroundLocationPermission(getActivity(), 0)) {
                    AppUtils.showShortToast(R.string.tips_revoke_perm);
                }
                break;
            default:
                break;
            }
        }
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_perm_option, container, false);
    }
    @Override public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        TextView summary = view.findViewById(R.id.summary);
        // The layout's default summary stays unless ContactRepository.pendingContacts is
        // non-empty, in which case perm_summary2 replaces it.
        if (!ContactRepository.pendingContacts.isEmpty()) {
            summary.setText(R.string.perm_summary2);
        }
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The anonymous subclass swaps in item3 and item4 layouts for view types 1 and 2. Header
        // type 0 falls through to the base choice, and this inside the class refers to the
        // adapter.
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
        // Both buttons report to this fragment as their click listener.
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
    }
    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Code 502 is sent on every dismiss, whether or not the view was destroyed.
        dispatchEvent(502, 0, null);
    }
    @Override public void onResume() {
        super.onResume();
        // Notification is always listed. Below API 23 it is the only row. On API 29 with AppHelper.hasAutoStartManager()
        // true there are five rows: 4, 5, 6, 102, 103.
        if (adapter.getItemCount() == 0) {
            // Each row records the list size before adding, so notifyItemInserted gets the new
            // row's index. The notification row lands at index 0 and battery at index 1.
            PermissionItem item = new PermissionItem(4, R.string.perm_notification, R.string.perm_notification_info);
            int size = adapter.items.size();
            adapter.items.add(item);
            adapter.notifyItemInserted(size);
            if (Build.VERSION.SDK_INT >= 23) {
                item = new PermissionItem(5, R.string.perm_battery_save, R.string.perm_battery_save_info);
                size = adapter.items.size();
                adapter.items.add(item);
                adapter.notifyItemInserted(size);
                if (AppHelper.hasAutoStartManager()) {
                    item = new PermissionItem(6, R.string.perm_auto_start, R.string.perm_auto_start_info);
                    size = adapter.items.size();
                    adapter.items.add(item);
                    adapter.notifyItemInserted(size);
                }
                item = new PermissionItem(102, R.string.perm_location, R.string.perm_location_info);
                size = adapter.items.size();
                adapter.items.add(item);
                adapter.notifyItemInserted(size);
                if (Build.VERSION.SDK_INT >= 29) {
                    item = new PermissionItem(103, R.string.perm_location_bg, R.string.perm_location_bg_info);
                    size = adapter.items.size();
                    adapter.items.add(item);
                    adapter.notifyItemInserted(size);
                }
            }
        } else {
            // Holders recheck their grant state here, so grants made while the dialog was paused
            // show up without rebuilding the rows.
            adapter.notifyHolders(110, -1, Boolean.TRUE);
        }
    }
    @Override public void onDestroyView() {
        super.onDestroyView();
        // The adapter is tied to the destroyed view. A recreated view builds a new adapter in
        // onViewCreated, which starts empty, so onResume refills it.
        adapter = null;
    }
}

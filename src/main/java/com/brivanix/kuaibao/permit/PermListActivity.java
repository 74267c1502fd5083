/*
 * Shows a checklist of permission rows and launches the matching system request when a row is
 * tapped. onResume fills PermissionAdapter once, adding rows that depend on whether the current
 * user has contacts, the API level and whether an auto-start manager exists; later resumes only
 * notify the existing holders. A tap arrives as event 1 with the row's PermissionItem, and its
 * type picks the AppHelper call, with a toast when that call returns true. The ok button opens
 * MainActivity and closes this screen.
 */
package com.brivanix.kuaibao.permit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppHelper;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.main.MainActivity;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.media.cache.ContactRepository;
import app.dialog.ConfirmDialog;
import app.model.UserProfile;
import app.permission.PermissionAdapter;
import app.permission.PermissionItem;
import app.util2.AppUtils;

public class PermListActivity extends BaseActivity implements ItemEventListener {
    public PermissionAdapter permAdapter;
    @Override
    public void onItemEvent(int type, int position, Object data) {
        // Events other than 1 are ignored. Types 1, 2, 4 and 5 toast permission_granted when their
        // helper returns true, types 100 to 104 toast tips_revoke_perm, and type 3 never toasts.
        // Type 0 rows, which carry the perm_recommend and perm_mandatory titles, fall through to
        // default and do nothing.
        if (type == 1) {
            // The cast assumes event 1 always carries a PermissionItem; any other payload throws
            // ClassCastException.
            PermissionItem permissionItem = (PermissionItem) data;
            switch (permissionItem.type) {
                case 1:
                    if (AppHelper.openUsageAccessSettings(this)) {
                        AppUtils.showShortToast(R.string.permission_granted);
                    }
                    break;

                case 2:
                    if (AppHelper.requestOverlayPermission(this)) {
                        AppUtils.showShortToast(R.string.permission_granted);
                    }
                    break;

                case 3:
                    AppHelper.requestWriteSettings(this);
                    break;

                case 4:
                    if (AppHelper.requestNotificationAccess(this)) {
                        AppUtils.showShortToast(R.string.permission_granted);
                    }
                    break;

                case 5:
                    if (AppHelper.requestIgnoreBatteryOptimizations(this)) {
                        AppUtils.showShortToast(R.string.permission_granted);
                    }
                    break;

                case 6:
                    // On Huawei devices a confirm dialog comes first, and openAutoStartSettings runs
                    // only on the positive button. Elsewhere it runs at once.
                    if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                        ConfirmDialog dialog = new ConfirmDialog(this);
                        dialog.layoutRes = R.layout.dialog_autoboot;
                        dialog.animationRes = R.style.DialogAnimation;
                        dialog.listener = new ConfirmDialog.OnConfirmListener() {
                            @Override
                            public void onButtonClick(int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    AppHelper.openAutoStartSettings();
                                }
                            }
                        };
                        dialog.show();
                    } else {
                        AppHelper.openAutoStartSettings();
                    }
                    break;

                case 100:
                    if (AppHelper.requestStoragePermission(this)) {
                        AppUtils.showShortToast(R.string.tips_revoke_perm);
                    }
                    break;

                case 101:
                    if (AppHelper.requestCameraPermission(this)) {
                        AppUtils.showShortToast(R.string.tips_revoke_perm);
                    }
                    break;

                case 102:
                    if (AppHelper.requestLocationPermissions(this, 0)) {
                        AppUtils.showShortToast(R.string.tips_revoke_perm);
                    }
                    break;

                case 103:
                    if (AppHelper.requestBackgroundLocationPermission(this, 0)) {
                        AppUtils.showShortToast(R.string.tips_revoke_perm);
                    }
                    break;

                case 104:
                    if (AppHelper.requestCalendarPermission(this)) {
                        AppUtils.showShortToast(R.string.tips_revoke_perm);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        // finish() removes this screen from the back stack after MainActivity starts. Other
        // clicks, including the back view registered in onCreate, go to BaseActivity.onClick.
        if (v.getId() == R.id.ok) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perm_list);
        findViewById(R.id.ok).setOnClickListener(this);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.limit);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false));
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // This activity is also the ItemEventListener whose onItemEvent handles the row taps.
        permAdapter = new PermissionAdapter(this);
        list.setAdapter(permAdapter);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is built only when empty, so returning from a settings screen that a row opened
        // does not add the rows twice. The first row appended is inserted at position 0.
        if(permAdapter.getItemCount() == 0) {
            // 每一项追加到列表末尾并通知插入位置
            PermissionItem item;
            int position;
            // The usage-access and floating-window rows, with their own header row, appear only
            // when ContactRepository returns a non-empty result for the current uid.
            if(!ContactRepository.query(UserProfile.currentUid).isEmpty()) {
                item = new PermissionItem(0, R.string.perm_recommend, R.string.perm_summary0);
                position = permAdapter.items.size();
                permAdapter.items.add(item);
                permAdapter.notifyItemInserted(position);
                item = new PermissionItem(1,
                        R.string.perm_app_usage, R.string.perm_app_usage_info);
                position = permAdapter.items.size();
                permAdapter.items.add(item);
                permAdapter.notifyItemInserted(position);
                item = new PermissionItem(2,
                        R.string.perm_floating_window, R.string.perm_floating_window_info);
                position = permAdapter.items.size();
                permAdapter.items.add(item);
                permAdapter.notifyItemInserted(position);
            }
            // This header and the notification row are always added, so the smallest list is these
            // 2 rows, for example below API 23 with no contacts.
            item = new PermissionItem(0, R.string.perm_recommend, R.string.perm_summary3);
            position = permAdapter.items.size();
            permAdapter.items.add(item);
            permAdapter.notifyItemInserted(position);
            item = new PermissionItem(4,
                    R.string.perm_notification, R.string.perm_notification_info);
            position = permAdapter.items.size();
            permAdapter.items.add(item);
            permAdapter.notifyItemInserted(position);
            // From API 23 this adds battery optimisation, the optional auto-start row, the
            // mandatory header and the file, camera and location rows. Example: API 26 with no
            // contacts and no auto-start manager gives 2 + 5, plus 1 for calendar, which is 8
            // rows.
            if(Build.VERSION.SDK_INT>=23){
                item = new PermissionItem(5,
                    R.string.perm_battery_save, R.string.perm_battery_save_info);
                position = permAdapter.items.size();
                permAdapter.items.add(item);
                permAdapter.notifyItemInserted(position);
                // Auto-start is offered only when AppHelper.hasAutoStartManager() returns true; a
                // tap on this row runs case 6 above.
                if(AppHelper.hasAutoStartManager()) {
                    item = new PermissionItem(6,
                        R.string.perm_auto_start, R.string.perm_auto_start_info);
                    position = permAdapter.items.size();
                    permAdapter.items.add(item);
                    permAdapter.notifyItemInserted(position);
                }
                // Worked count: on API 29 with contacts present and hasAutoStartManager() true the full list is 3 +
                // 2 + 6 + 1 + 1 = 13 rows.
                item = new PermissionItem(0, R.string.perm_mandatory, R.string.perm_summary3);
                position = permAdapter.items.size();
                permAdapter.items.add(item);
                permAdapter.notifyItemInserted(position);
                item = new PermissionItem(100, R.string.perm_file_access, R.string.perm_file_access_info);
                position = permAdapter.items.size();
                permAdapter.items.add(item);
                permAdapter.notifyItemInserted(position);
                item = new PermissionItem(101, R.string.perm_camera, R.string.perm_camera_info);
                position = permAdapter.items.size();
                permAdapter.items.add(item);
                permAdapter.notifyItemInserted(position);
                item = new PermissionItem(102,
                        R.string.perm_location, R.string.perm_location_info);
                position = permAdapter.items.size();
                permAdapter.items.add(item);
                permAdapter.notifyItemInserted(position);
            }
            // Background location gets its own row only from API 29, and it is placed after the
            // foreground location row.
            if(Build.VERSION.SDK_INT>=29){
                item = new PermissionItem(103,
                        R.string.perm_location_bg, R.string.perm_location_bg_info);
                position = permAdapter.items.size();
                permAdapter.items.add(item);
                permAdapter.notifyItemInserted(position);
            }
            // The calendar row comes last, after the API 29 check, so it follows background
            // location when both appear.
            if(Build.VERSION.SDK_INT>=23) {
                item = new PermissionItem(104, R.string.perm_calendar, R.string.perm_calendar_info);
                position = permAdapter.items.size();
                permAdapter.items.add(item);
                permAdapter.notifyItemInserted(position);
            }
        } else {
            // On later resumes the list is kept as it is, and notifyHolders receives 110, -1 and
            // TRUE instead.
            permAdapter.notifyHolders(110, -1, Boolean.TRUE);
        }

    }
}

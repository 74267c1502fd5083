/*
 * Fills a device list from one device fetch; row taps come back through onItemEvent, which opens
 * either the lock schedule or the live screen view of the tapped device. The single pending
 * request sits in a task queue that onDestroy clears.
 */
package com.brivanix.kuaibao.control.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.rtc.RtcViewActivity;

import java.util.List;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.base.TaskQueue;
import app.memo.DeviceInfoAdapter;
import app.model.DeviceInfo;
import app.net.ApiClient;
import app.net.AuthObserver;

/**
 * The devices of the members this user cares for, whose screens can be locked: each opens its
 * lock settings, or shows its screen.
 */
public class LockMemberActivity extends BaseActivity implements ItemEventListener {
    /**
     * One slot, used by the device fetch at index 0.
     */
    public final TaskQueue requests = new TaskQueue(1);
    public DeviceInfoAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        ((TextView) findViewById(R.id.title)).setText(R.string.lock_screen);
        findViewById(R.id.back).setOnClickListener(this);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeviceInfoAdapter(this, false);
        list.setAdapter(adapter);
        // The same fetchDevices(0) call that LockSettingActivity makes to find a device's owner.
        requests.put(0, ApiClient.applySchedulers(ApiClient.apiService.fetchDevices(0)).subscribeWith(new AuthObserver<List<DeviceInfo>>() {
            @Override
            public void onResult(int code, List<DeviceInfo> devices) {
                // A null result leaves the list as it was, and no error is shown.
                if (devices != null) {
                    adapter.setItems(devices);
                }
            }
        }));
    }

    @Override
    public void onItemEvent(int type, int position, Object data) {
        DeviceInfo device = (DeviceInfo) data;
        // Type 202 opens the device's lock settings with its id and name, 200 opens the screen
        // view, and any other type is ignored.
        if (type == 202) {
            LockSettingActivity.launch(this, device.id, device.name);
        } else if (type == 200) {
            RtcViewActivity.start(this, device.id);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requests.clear();
    }
}

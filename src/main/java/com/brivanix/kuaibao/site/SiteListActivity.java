/*
 * Lists the sites of the uid passed in the intent. onCreate seeds three fixed slots (addr 2, 4 and
 * 3 in that order) and then loads saved sites through SiteLoadCallback. Item event 1 opens
 * SiteEditActivity and writes the returned Device back at editPosition. Item event 2 shows a menu
 * whose first entry deletes the site. Adding runs as a chain: the add button opens
 * SiteSearchActivity, its result intent is retargeted to SiteAddActivity, and that screen's Device
 * is inserted at the top.
 */
package com.brivanix.kuaibao.site;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.base.TaskQueue;
import app.adapter.ItemEventListener;
import app.dialog.WaitingDialog;
import app.event.BusEvent;
import app.event.EventBus;
import app.site.SiteListAdapter;
import app.site.SiteLoadCallback;
import app.menu.ItemMenu;
import app.model.Device;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.ResultObserver;

public class SiteListActivity extends BaseActivity implements ItemEventListener {
    public RecyclerView recyclerView;
    public SiteListAdapter adapter;
    public String uid;
    private final int REQ_EDIT = 1001;
    private final int REQ_ADD_FINISH = 1002;
    /**
     * Request codes for the three chained screens; SiteSearchActivity's own map search also uses
     * 1000, but only inside that activity.
     */
    private final int REQ_ADD = 1000;
    public final TaskQueue taskQueue = new TaskQueue(2);
    /**
     * Stays -1 until an item is opened for editing, and then holds that item's row.
     */
    public int editPosition = -1;

    @Override
    public void onItemEvent(int event, int position, Object result) {
        switch (event) {
        case 1:
            if (result instanceof Device) {
                Device device = (Device)result;
                // The row is kept because the edited Device only comes back later, in
                // onActivityResult.
                editPosition = position;
                startActivityForResult(new Intent(this, SiteEditActivity.class)
                    .putExtra("data", device), REQ_EDIT);
            }
            break;
        case 2:
            if (result instanceof Device) {
                Device device = (Device)result;
                ItemMenu.show(this, ItemMenu.OPTIONS, (menuEvent, menuPosition, menuItem) -> {
                    // Deleting proceeds only when the menu reports position 0 (delete).
                    if (menuPosition == 0) {
                        // fixed slots are reset, user-added sites are removed
                        if (device.addr != 1)
                            adapter.setItem(position, new Device(device.addr, UserProfile.currentUid));
                        else
                            adapter.removeAt(position);
                        ResultObserver observer = new ResultObserver<>();
                        // The row is changed before the delete request is sent, so the list does
                        // not wait for the server's answer.
                        ApiClient.applySchedulers(ApiClient.apiService.deleteSite(device.id)).subscribe(observer);
                        taskQueue.put(1, observer);
                        // Event 2043 carries the deleted Device to other listeners.
                        BusEvent busEvent = new BusEvent(2043, device);
                        EventBus.instance.post(busEvent);
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Device device;
        switch (requestCode) {
        case REQ_EDIT:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    device = (Device)data.getSerializableExtra("data");
                    // Writes into the row saved when the edit began; a result that is cancelled or
                    // has no data leaves the row unchanged.
                    adapter.setItem(editPosition, device);
                }
            }
            break;
        case REQ_ADD:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Reusing the search result intent keeps its "data" extra, so SiteAddActivity
                    // receives the Device built by the search screen.
                    data.setClass(this, SiteAddActivity.class);
                    startActivityForResult(data, REQ_ADD_FINISH);
                }
            }
            break;
        case REQ_ADD_FINISH:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    device = (Device)data.getSerializableExtra("data");
                    // New sites go to index 0, above the fixed slots seeded in onCreate.
                    adapter.insert(0, device);
                }
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.add) {
            startActivityForResult(new Intent(this, SiteSearchActivity.class), REQ_ADD);
        }
        else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_list);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new SiteListAdapter(this);
        recyclerView.setAdapter(adapter);

        Intent i = getIntent();
        uid = i.getStringExtra("uid");

        findViewById(R.id.back).setOnClickListener(this);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.site_setting);

        findViewById(R.id.add).setOnClickListener(this);
        Device siteInfo = new Device(2, UserProfile.currentUid);
        // Each seed is added straight to items and reported at the old size, so the three slots
        // are inserted at rows 0, 1 and 2.
        int size = adapter.items.size();
        adapter.items.add(siteInfo);
        adapter.notifyItemInserted(size);
        siteInfo = new Device(4, UserProfile.currentUid);
        size = adapter.items.size();
        adapter.items.add(siteInfo);
        adapter.notifyItemInserted(size);
        siteInfo = new Device(3, UserProfile.currentUid);
        size = adapter.items.size();
        adapter.items.add(siteInfo);
        adapter.notifyItemInserted(size);

        WaitingDialog waitDialog = new WaitingDialog(this);
        waitDialog.layoutRes = R.layout.dialog_waiting;
        waitDialog.setMessage(R.string.wait_load);
        SiteLoadCallback loadCallback = new SiteLoadCallback(this);
        // The saved sites for uid are handled by SiteLoadCallback, which gets this activity.
        ApiClient.applySchedulers(ApiClient.apiService.listSites(uid)).subscribe(loadCallback);
        waitDialog.disposable = loadCallback;
        waitDialog.show();
        taskQueue.put(0, waitDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        taskQueue.clear();
    }
}

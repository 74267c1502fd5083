/*
 * Shows a list of tracked users as adapter rows and keeps those rows in step with server fetches
 * and pushed updates. When hasSelf is false, row 0 is a placeholder row with uid "o" that holds
 * the group message, and user lookups skip it. The disposables queue holds the running requests by
 * slot: 0 for the dashboard fetch, 1 for the device fetch and 2 for the set-top call. onDestroy
 * clears them all. Subclasses supply the uid list and must set listType before onViewCreated runs,
 * because the adapter and every fetch read it.
 */
package app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.msg.MessageActivity;

import app.base.BaseListFragment;
import app.base.TaskQueue;
import app.chat.model.Message2;
import app.chat.model.Session;
import app.core.Logger;
import app.event.BusEvent;
import app.event.EventBus;
import app.media.cache.UserCache;
import app.media.cache.ContactRepository;
import app.model.AppUsageRecord;
import app.model.CareRelation;
import app.model.DeviceInfo;
import app.model.GroupInfo;
import app.model.LockState;
import app.model.PlaceRecord;
import app.model.Post;
import app.model.UserData;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util2.AppUtils;

import java.util.List;

public abstract class AbstractDashboardFragment extends BaseListFragment implements View.OnTouchListener {

    /**
     * Passed to the adapter and to both fetches, so it has to be set before the adapter is first
     * created.
     */
    public int listType;

    public DashboardAdapter adapter;

    /**
     * Read from the "data" argument. When false, a placeholder row occupies index 0, and
     * indexOfUid and the set-top move start at 1.
     */
    public boolean hasSelf;

    private static final int EVENT_LIST_INVALIDATE = 6;
    private static final int EVENT_OPEN_MESSAGE = 1;
    private static final int EVENT_SCROLL = 300;
    private static final int EVENT_TOP_CHANGED = 12;
    private static final int EVENT_OPEN_DEVICE_CONTROL = 14;

    public final TaskQueue disposables = new TaskQueue(7);

    /**
     * Receives the group message from updateMessage. Row lookups use adapter.indexOf on this
     * instance.
     */
    public final UserData placeholderItem = new UserData("o");

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle data = getArguments();
        if (data != null) {
            hasSelf = data.getBoolean("data");
        }

        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // The adapter is a field, so it outlives the view. Rows are built only on the first view
        // creation, and a recreated view reattaches the existing adapter without refetching.
        if (adapter == null) {
            adapter = new DashboardAdapter(this, listType);
            reloadUsers();
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the devices again unless a fetch is running. The device callback frees slot 1
        // on any result.
        if (disposables.isIdle(1)) {
            loadOnlineStatus();
        }
    }

    @Override
    public void handleEvent(int event, int index, Object extra) {
        switch (event) {
            case EVENT_TOP_CHANGED:
                // Sends a set-top request for the tapped user. The row moves only after the server
                // answers with success.
                String uid = ((UserData) extra).uid;
                CareRelation body = new CareRelation(uid, "");
                body.set_top = true;
                // Stored in disposables so onDestroy's clear disposes the call. On success the
                // callback moves this user's row up.
                io.reactivex.Observable request = ApiClient.applySchedulers(ApiClient.apiService.setTop(body));
                TopCallback callback = new TopCallback(this, uid);
                request.subscribe(callback);
                disposables.put(2, callback);
                break;
            case EVENT_OPEN_MESSAGE:
                openMessages((UserData) extra);
                break;
            case EVENT_OPEN_DEVICE_CONTROL:
                // Forwards the row index and uid to the host as event 204.
                dispatchEvent(204, index, ((UserData) extra).uid);
                break;
            case EVENT_LIST_INVALIDATE:
                refreshList();
                break;
            case EVENT_OFFLINE_REASON:
                UserData userData = (UserData) extra;
                LockState status = userData.status;
                // Chooses the toast from the offline reason: 2 shows the low-power text, 1 shows
                // the logout text with status.logout formatted, and any other value shows the
                // unknown-reason text.
                switch (status.reason) {
                    case 2:
                        AppUtils.showCustomToast(null, R.string.offline_power_low);
                        break;
                    case 1:
                        AppUtils.showCustomToast(getString(R.string.offline_logout,
                                AppUtils.formatDateTimeShort(status.logout)), 0);
                        break;
                    default:
                        AppUtils.showCustomToast(null, R.string.offline_unknown);
                        break;
                }
                break;
        }
    }

    public void removeUser(String uid) {
        int index = indexOfUid(uid);
        if (index != -1) {
            adapter.removeAt(index);
            refreshAdapter();
        }
    }

    public abstract List<String> getUidList();

    public void reloadUsers() {
        // Rebuilds every row: user rows first in getUidList order, and then the group message or
        // the placeholder. A server refresh starts only when there is at least one uid.
        adapter.clear();

        List<String> uids = getUidList();
        for (String uid : uids) {
            UserData user = new UserData(uid);
            int size = adapter.items.size();
            adapter.items.add(user);
            adapter.notifyItemInserted(size);
        }
        if (!uids.isEmpty()) {
            refreshList();
        }

        if (hasSelf) {
            GroupInfo group = ContactRepository.getCurrentGroup();
            if (Logger.isEnabled()) {
                Logger.info("DashboardFragment", "onUserUpdated group=" + group.id);
            }
            // A group id of "m" loads no cached message; any other id takes the message, if any,
            // from that group's cache entry.
            if (!group.id.equals("m")) {
                Message2 message = UserCache.lookup(group.id).message;
                if (message != null) {
                    updateMessage(message);
                }
            }
        } else {
            // The placeholder is inserted at index 0 after the user rows, which shifts every user
            // row down by one.
            adapter.insert(0, new UserData("o"));
        }
        refreshAdapter();
    }

    public void refreshAdapter() {
        // Sends event 110 with a null payload to position 0.
        adapter.notifyHolders(110, 0, null);
    }

    public void addUser(String uid) {
        // A uid that already has a row is only logged. A new row goes just before the placeholder
        // when one is found, otherwise at the end. After that the dashboard and devices are
        // refetched.
        int index = indexOfUid(uid);
        if (index == -1) {
            UserData user = new UserData(uid);
            index = adapter.indexOf(placeholderItem);
            if (index != -1) {
                adapter.insert(index, user);
            } else {
                int size = adapter.items.size();
                adapter.items.add(user);
                adapter.notifyItemInserted(size);
            }
            refreshList();
            refreshAdapter();
        }
        if (Logger.isEnabled()) {
            Logger.info("DashboardFragment", "onUserAdd uid=" + uid + "; index=" + index);
        }
    }

    public int indexOfUid(String uid) {
        // Linear scan that returns the first row whose uid matches, or -1. With hasSelf false,
        // index 0 is skipped, so the placeholder is never returned.
        int count = adapter.getItemCount();
        for (int i = hasSelf ? 0 : 1; i < count; i++) {
            UserData u = (UserData) adapter.getItem(i);
            if (u.uid.equals(uid)) {
                return i;
            }
        }
        return -1;
    }

    public void updateUsage(String uid, AppUsageRecord entry) {
        // A null record or an empty uid is ignored. Otherwise the icon and name are copied into
        // the row's existing usage record.
        if (entry == null || TextUtils.isEmpty(uid)) {
            return;
        }
        int index = indexOfUid(uid);
        if (index != -1) {
            UserData u = (UserData) adapter.getItem(index);
            AppUsageRecord appUsageRecord = u.usageBean;
            appUsageRecord.icon = entry.icon;
            appUsageRecord.name = entry.name;
        }
    }

    public void updateStatus(String uid, LockState status) {
        if (status == null) {
            return;
        }
        int index = indexOfUid(uid);
        if (index != -1) {
            UserData u = (UserData) adapter.getItem(index);
            // Only network and battery are copied from the update, and the row is marked online
            // before the holder gets event 110.
            LockState localStatus = u.status;
            localStatus.network = status.network;
            localStatus.battery = status.battery;
            localStatus.online = true;
            adapter.notifyHolders(110, index, status);
        }
    }

    public void updateDeviceInfo(String uid, PlaceRecord place) {
        int index = indexOfUid(uid);
        // A uid with a row only redraws that row. An update for the current user instead redraws
        // every other user row with that row's own cached location, and skips rows that have none.
        if (index != -1) {
            adapter.notifyHolders(113, index, place);
        } else if (UserProfile.currentUid.equals(uid)) {
            int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                UserData u = (UserData) adapter.getItem(i);
                if (u.uid != null && !u.uid.equals("o")) {
                    place = ContactRepository.locations.get(u.uid);
                    if (place != null) {
                        adapter.notifyHolders(113, i, place);
                    }
                }
            }
        }
    }

    public void notifyUserUpdated(String uid) {
        // The placeholder row is notified as well as the user's own row, so it gets event 101 even
        // when the uid has no row.
        int index = indexOfUid(uid);
        if (index != -1) {
            adapter.notifyHolders(101, index, uid);
        }
        index = adapter.indexOf(placeholderItem);
        if (index != -1) {
            adapter.notifyHolders(101, index, uid);
        }
    }

    public void updateMessage(Message2 m) {
        // The message is kept on the placeholder even while it isn't in the list. add adds the
        // placeholder when it is absent.
        placeholderItem.message = m;
        int i = adapter.indexOf(placeholderItem);
        if (i != -1) {
            adapter.notifyHolders(114, i, m);
        } else {
            adapter.add(placeholderItem);
        }
    }

    public void openMessages(UserData row) {
        // Acts only on the placeholder row (uid "o"), and only when it holds a message and at
        // least one group is known. It then opens the conversation keyed by the current group id.
        if (row.message != null && "o".equals(row.uid) && !ContactRepository.groups.isEmpty()) {
            Intent intent = new Intent(getContext(), MessageActivity.class);
            String uid = Session.buildKey(ContactRepository.getCurrentGroup().id);
            intent.putExtra("uid", uid);
            startActivity(intent);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Keeps the list from intercepting the gesture until the finger lifts. Returning false
        // leaves the touch unconsumed, so normal handling continues.
        recyclerView.requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
        dispatchEvent(EVENT_SCROLL, 0, event);
        return false;
    }

    public void addMoment(Post post) {
        // Only posts of type 1 or 20 are added. They are prepended, so the newest moment comes
        // first in the poster's list.
        int type = post.data.type;
        if (type == 1 || type == 20) {
            int index = indexOfUid(post.poster);
            if (index != -1) {
                ((UserData) adapter.getItem(index)).moments.add(0, post);
                adapter.notifyHolders(112, index, post);
            }
        }
    }

    public void removeMoment(String user, String id) {
        int index = indexOfUid(user);
        if (index != -1) {
            // Builds a probe post that carries only the id, so the removal depends on Post.equals
            // matching it. The holder is notified only when a post was removed.
            Post post = new Post();
            post.id = id;
            List<Post> moments = ((UserData) adapter.getItem(index)).moments;
            if (moments.remove(post)) {
                adapter.notifyHolders(112, index, post);
            }
        }
    }

    public void updateProfile(UserProfile profile) {
        int index = indexOfUid(profile.uid);
        if (index != -1) {
            adapter.notifyHolders(100, index, profile);
        }
        index = adapter.indexOf(placeholderItem);
        if (index != -1) {
            adapter.notifyHolders(100, index, profile);
        }
    }

    public void refreshList() {
        // Starts the dashboard fetch in slot 0 and then the device fetch in slot 1.
        disposables.put(0, ApiClient.applySchedulers(ApiClient.apiService
                .fetchDashboard(listType)).subscribeWith(new DeviceStatusListener(this)));
        loadOnlineStatus();
    }

    public final void loadOnlineStatus() {
        disposables.put(1, ApiClient.applySchedulers(ApiClient.apiService.fetchDevices(listType)).subscribeWith(new AuthObserver() {
            @Override
            public void onResult(int event, Object result) {
                List<DeviceInfo> devices = (List<DeviceInfo>) result;
                DeviceInfo device;
                // Frees slot 1 before anything else, so a later onResume can fetch again. A null
                // list changes nothing.
                disposables.cancel(1);
                if (devices != null) {
                    for (int i = 0, count = devices.size(); i < count; ++i) {
                        device = devices.get(i);
                        // Rows are redrawn, 602 dispatched and the new place posted (event 10,
                        // which moves the map marker) only for devices where putDevice returns true.
                        if (ContactRepository.putDevice(device.uid, device)) {
                            updateDeviceInfo(device.uid, ContactRepository.locations.get(device.uid));
                            dispatchEvent(602, 0, device.uid);
                            EventBus.post(new BusEvent(10, device.uid, ContactRepository.locations.get(device.uid)));
                        }
                    }
                }
            }
        }));
    }

    private static final int EVENT_OFFLINE_REASON = 122;
}

/*
 * Applies a batch of lock-state reports to the dashboard. For each row user listed in the map, it
 * copies the first state into that row's status, stores the lock flag in preferences, updates
 * ContactRepository's shared OnlineStatus map and redraws the row with code 110. At the end it
 * sends event 605 to the host once if any reported-offline user is one ContactRepository.contains
 * accepts.
 */
package app.dashboard;

import app.media.cache.ContactRepository;
import app.model.LockState;
import app.model.OnlineStatus;
import app.model.UserData;
import app.net.AuthObserver;
import app.util2.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceStatusListener extends AuthObserver {
    public final AbstractDashboardFragment host;

    public DeviceStatusListener(AbstractDashboardFragment fragment) {
        host = fragment;
    }

    @SuppressWarnings({"unchecked", "all"})
    @Override
    public void onResult(int status, Object extra) {
        // A null map changes nothing, and the status argument is never read.
        Map<String, List<LockState>> lockStates = (Map<String, List<LockState>>) extra;
        if (lockStates != null) {
            int size = host.adapter.getItemCount();
            // When hasSelf is false, adapter position 0 is skipped.
            int start = host.hasSelf ? 0 : 1;
            boolean memberOffline = false;
            for (int i = start; i < size; i++) {
                UserData data = (UserData) host.adapter.getItem(i);
                List<LockState> states = lockStates.get(data.uid);
                if (states == null || states.size() <= 0) {
                    continue;
                }

                LockState state = states.get(0);
                data.status.battery = state.battery;
                data.status.network = state.network;
                data.status.online = state.online;
                data.status.locked = state.locked;

                // Stored for each client id under screen_lock_<id> in the pref_app preferences.
                AppUtils.putBoolPref(host.getContext(), "pref_app",
                        "screen_lock_" + state.id, state.locked);
                data.status.reason = state.reason;
                data.status.id = state.id;
                data.status.name = state.name;
                data.status.logout = state.logout;

                HashMap<String, OnlineStatus> statuses = ContactRepository.statuses;
                // Creates and registers the shared OnlineStatus the first time a client id
                // appears; the condition below then overwrites its online flag.
                OnlineStatus onlineStatus = statuses.get(state.id);
                if (onlineStatus == null) {
                    onlineStatus = new OnlineStatus();
                    onlineStatus.clientId = state.id;
                    statuses.put(onlineStatus.clientId, onlineStatus);
                }
                // flag once when a group member is reported offline
                if (!(onlineStatus.online = state.online) && !memberOffline &&
                        ContactRepository.contains(data.uid)) {
                    memberOffline = true;
                }

                // The dashboard holders treat code 110 as a battery, network or title refresh.
                host.adapter.notifyHolders(110, i, data);
            }
            if (memberOffline) {
                host.dispatchEvent(605, 0, null);
            }
        }
    }
}

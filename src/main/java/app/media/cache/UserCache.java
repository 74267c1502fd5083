package app.media.cache;

import java.util.ArrayList;
import java.util.List;

import app.chat.model.Session;
import app.event.BusEvent;
import app.event.EventBus;
import app.model.AuthToken;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util.AppHelper;

/**
 * The signed-in account's token and the session and member views over ContactRepository.
 */
public class UserCache {
    public static final UserCache instance = new UserCache();

    public static AuthToken token;

    /**
     * A new session, from a sign-in or from the cookie at start, loads the user's own profile:
     * BusEvent 303 tells the screens waiting for it.
     */
    public static void setToken(AuthToken authToken) {
        token = authToken;
        if (authToken != null) {
            ApiClient.applySchedulers(ApiClient.apiService.getVipInfo(authToken.userId, -1L)).subscribe(new AuthObserver<UserProfile>() {
                @Override
                public void onResult(int code, UserProfile profile) {
                    if (profile != null) {
                        AppHelper.updateProfile(profile);
                        EventBus.post(new BusEvent(303, profile));
                    }
                }
            });
        }
    }

    /**
     * Profiles of the group's members, in member order.
     */
    public static List<UserProfile> getMembers(GroupInfo group) {
        List<UserProfile> users = new ArrayList<>();
        for (GroupMember member : group.members) {
            users.add(ContactRepository.getProfile(member.uid));
        }
        return users;
    }

    /**
     * The session stored under key, or null.
     */
    public static Session findSession(String key) {
        for (Session session : ContactRepository.sessions) {
            if (session.uid.equals(key)) {
                return session;
            }
        }
        return null;
    }

    /**
     * The group's session; a group without one gets an empty session that is not stored.
     */
    public static Session lookup(String groupId) {
        String key = Session.buildKey(groupId);
        Session session = findSession(key);
        return session != null ? session : new Session(key);
    }

    public static void removeSession(Session session) {
        ContactRepository.sessions.remove(session);
    }
}

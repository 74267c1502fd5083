package app.media.cache;

import java.util.ArrayList;
import java.util.List;

import app.chat.model.Session;
import app.model.AuthToken;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.UserProfile;

/**
 * The signed-in account's token and the session and member views over ContactRepository.
 */
public class UserCache {
    public static final UserCache instance = new UserCache();

    public static AuthToken token;

    public static void setToken(AuthToken authToken) {
        token = authToken;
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

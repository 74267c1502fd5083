/*
 * Keeps the signed-in token and loads the user's profile, groups, dashboard lists and
 * conversations into ContactRepository, from the server and from the chat database. Server calls
 * go through ApiClient.applySchedulers, so every answer runs on the main thread, and so does every
 * change it makes to the shared repository lists. Screens learn of new data only through
 * BusEvents. setToken starts the chain: it sets the logged-in flag, reads the stored conversations
 * and fetches the user's own profile. Conversations live both in ContactRepository.sessions and in
 * the session table; loadSessions and removeSession touch both, while saveSession writes only the
 * table.
 */
package app.media.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.chat.model.Message2;
import app.chat.model.Session;
import app.chat.storage.ChatDatabase;
import app.event.BusEvent;
import app.event.EventBus;
import app.json.JsonUtil;
import app.model.AuthToken;
import app.model.GroupInfo;
import app.model.GroupList;
import app.model.GroupMember;
import app.model.LockState;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.session.SessionManager;
import app.util.AppHelper;

/**
 * The signed-in account's token and the session and member views over ContactRepository.
 */
public class UserCache {
    public static final UserCache instance = new UserCache();

    /**
     * Set by setToken; a null passed there clears the loggedIn flag and starts no load.
     */
    public static AuthToken token;

    /**
     * A new session, from a sign-in or from the cookie at start, loads the user's conversations and
     * own profile: BusEvent 303 tells the screens waiting for it.
     */
    public static void setToken(AuthToken authToken) {
        token = authToken;
        SessionManager.current().loggedIn = authToken != null;
        if (authToken != null) {
            // The conversations are read from the local database on the calling thread, before the
            // profile request is even sent, and event 802 fires from here.
            loadSessions();
            // Same request and arguments as loadProfile, but it posts 303 instead of 310 and runs
            // no callback; a null profile posts nothing.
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
     * Loads uid's profile from the server into the repository; BusEvent 310 tells the screens.
     */
    public static void loadProfile(final String uid) {
        loadProfile(uid, null);
    }

    /**
     * As loadProfile(uid), then runs answered, if any, whether or not the profile came.
     */
    public static void loadProfile(final String uid, final Runnable answered) {
        // A null profile skips the update and event 310, but answered still runs whenever onResult
        // is reached.
        ApiClient.applySchedulers(ApiClient.apiService.getVipInfo(uid, -1L)).subscribe(new AuthObserver<UserProfile>() {
            @Override
            public void onResult(int code, UserProfile profile) {
                if (profile != null) {
                    AppHelper.updateProfile(profile);
                    EventBus.post(new BusEvent(310, uid));
                }
                if (answered != null) {
                    answered.run();
                }
            }
        });
    }

    /**
     * The signed-in user's groups and the members they care for, as the server lists them, join
     * those already known, and each member's profile is loaded once; BusEvent 420 tells the member
     * cards, 430 the cards of the family the user is cared by.
     */
    public static void loadContacts() {
        // the uids whose profile this load has asked for (the answers all come on the main thread)
        final Set<String> loading = new HashSet<>();
        // Three requests run at once: the groups here and the two dashboard lists below. Whichever
        // answer comes first asks for a shared uid's profile and the others skip it; for example,
        // uid u1 in a group and in list 0 leads to one loadProfile(u1) only.
        ApiClient.applySchedulers(ApiClient.apiService.getGroups()).subscribe(new AuthObserver<GroupList>() {
            @Override
            public void onResult(int code, GroupList list) {
                if (list != null) {
                    for (GroupInfo group : list.groups) {
                        // contains relies on GroupInfo's equals, so a known group is not added
                        // twice; this method only grows the list and never empties it.
                        if (!ContactRepository.groups.contains(group)) {
                            ContactRepository.groups.add(group);
                        }
                        for (GroupMember member : group.members) {
                            // Set.add returns false for a uid this load has already asked for,
                            // whether a group answer or a dashboard answer asked first.
                            if (loading.add(member.uid)) {
                                loadProfile(member.uid);
                            }
                        }
                    }
                }
            }
        });
        // The order of these calls and the groups call does not matter; each one posts its own
        // event when its answer comes.
        loadDashboard(0, ContactRepository.uids, ContactRepository.ownedMembers, 420, loading);
        loadDashboard(1, ContactRepository.homeUids, ContactRepository.joinedMembers, 430, loading);
    }

    /**
     * Joins the uids of the user's list listType (0: those they care for, 1: the family they are
     * cared by) to the dashboard's list and the member list, loads each profile not yet in loading
     * and posts event.
     */
    private static void loadDashboard(int listType, final List<String> shown, final List<String> members, final int event,
                                      final Set<String> loading) {
        // Only the map's keys, the uids, are used; their LockState lists are ignored here.
        ApiClient.applySchedulers(ApiClient.apiService.fetchDashboard(listType)).subscribe(new AuthObserver<Map<String, List<LockState>>>() {
            @Override
            public void onResult(int code, Map<String, List<LockState>> listed) {
                if (listed != null) {
                    for (String uid : listed.keySet()) {
                        // The two lists are checked separately, so a uid already in one is still
                        // added to the other.
                        if (!shown.contains(uid)) {
                            shown.add(uid);
                        }
                        if (!members.contains(uid)) {
                            members.add(uid);
                        }
                        if (loading.add(uid)) {
                            loadProfile(uid);
                        }
                    }
                    // Posted after all uids are joined, even for an empty map, but not when the
                    // answer is null.
                    EventBus.post(new BusEvent(event));
                }
            }
        });
    }

    /**
     * Profiles of the group's members, in member order.
     */
    public static List<UserProfile> getMembers(GroupInfo group) {
        // The result has one entry per member, with the same size and order as group.members.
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
        // Linear scan by uid equality; the first match wins, so a duplicate key hides any later
        // entry.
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
        // The lookup key comes from Session.buildKey, not from the raw group id, so stored group
        // sessions are found under that form.
        String key = Session.buildKey(groupId);
        Session session = findSession(key);
        // A new session is neither added to ContactRepository.sessions nor written to the table;
        // saveSession is needed to keep it.
        return session != null ? session : new Session(key);
    }

    public static void removeSession(Session session) {
        // Memory first, then the table row with the same uid; the in-memory removal uses Session's
        // equals.
        ContactRepository.sessions.remove(session);
        ChatDatabase.getInstance().getWritableDatabase().delete("session", "uid=?", new String[]{session.uid});
    }

    /**
     * Reads the signed-in user's conversations from their database, latest first; BusEvent 802
     * tells the conversation list.
     */
    public static void loadSessions() {
        // Cleared first so that a second load, for example after another setToken, does not add
        // duplicates.
        ContactRepository.sessions.clear();
        // The column indexes 0 to 6 below follow this projection order, so changing one means
        // changing the other.
        Cursor cursor = ChatDatabase.getInstance().getReadableDatabase().query("session",
                new String[]{"uid", "name", "message", "created", "updated", "type", "unread"},
                null, null, null, null, "updated DESC");
        while (cursor.moveToNext()) {
            Session session = new Session(cursor.getString(0));
            session.name = cursor.getString(1);
            // The message column holds the JSON that saveSession writes, or null when the session
            // has no message.
            session.message = Message2.parse(cursor.getString(2));
            session.created = cursor.getLong(3);
            session.updated = cursor.getLong(4);
            session.type = cursor.getInt(5);
            session.unread = cursor.getInt(6);
            ContactRepository.sessions.add(session);
        }
        // The cursor is closed and the list filled before event 802 reaches the listeners.
        cursor.close();
        EventBus.post(new BusEvent(802));
    }

    /**
     * Keeps the conversation in the user's database, replacing its earlier row.
     */
    public static void saveSession(Session session) {
        ContentValues values = new ContentValues();
        values.put("uid", session.uid);
        values.put("name", session.name);
        // A session without a message stores SQL NULL.
        values.put("message", session.message == null ? null : JsonUtil.toJson(session.message));
        values.put("created", session.created);
        values.put("updated", session.updated);
        values.put("type", session.type);
        values.put("unread", session.unread);
        // Only the table is written; ContactRepository.sessions is not touched, so the in-memory
        // list must already hold the session or be reloaded by loadSessions.
        ChatDatabase.getInstance().getWritableDatabase()
                .insertWithOnConflict("session", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}

package app.media.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.model.Session;
import app.model.ChildInfo;
import app.model.DeviceInfo;
import app.model.GroupInfo;
import app.model.OnlineStatus;
import app.model.PlaceRecord;
import app.model.UserProfile;

/**
 * In-memory store of the signed-in user's contacts: profiles, groups, member lists, last known
 * places, online states and chat sessions.
 */
public class ContactRepository {

    /**
     * Placeholder shown while the user has no group; its id "m" is never a server group id.
     */
    public static final GroupInfo HOME_GROUP = new GroupInfo("Family", "m");

    /**
     * The contact group ("c") and the temporary group ("t").
     */
    public static final GroupInfo PRIMARY_GROUP = new GroupInfo("Contacts", "c");
    public static final GroupInfo SECONDARY_GROUP = new GroupInfo("Temporary", "t");

    /**
     * Letter-avatar background colours.
     */
    public static final int[] colors = {0xffb272fd, 0xff5ab1ef, 0xfff7a35c};

    public static final Map<String, UserProfile> profiles = new HashMap<>();
    public static final List<GroupInfo> groups = new ArrayList<>();
    public static final List<Session> sessions = new ArrayList<>();

    /**
     * Last known place per uid.
     */
    public static final Map<String, PlaceRecord> locations = new HashMap<>();

    /**
     * Online state per client id.
     */
    public static final HashMap<String, OnlineStatus> statuses = new HashMap<>();

    public static final Map<String, ChildInfo> children = new HashMap<>();

    /**
     * Uids on the member dashboard and on the home dashboard.
     */
    public static final List<String> uids = new ArrayList<>();
    public static final List<String> homeUids = new ArrayList<>();

    public static final List<String> ownedMembers = new ArrayList<>();
    public static final List<String> joinedMembers = new ArrayList<>();
    public static final List<String> members = ownedMembers;
    public static final List<String> pendingMembers = new ArrayList<>();
    /**
     * The family the user is cared by, under the names its readers give it.
     */
    public static final List<String> contacts = joinedMembers;
    public static final List<String> pendingContacts = joinedMembers;
    public static final List<String> pendingInvites = joinedMembers;
    public static final List<String> takenList = joinedMembers;

    /**
     * Forgets everything kept for the signed-in user.
     */
    public static void clear() {
        profiles.clear();
        groups.clear();
        sessions.clear();
        locations.clear();
        statuses.clear();
        children.clear();
        uids.clear();
        homeUids.clear();
        ownedMembers.clear();
        joinedMembers.clear();
        members.clear();
        pendingMembers.clear();
        contacts.clear();
        pendingContacts.clear();
        pendingInvites.clear();
        takenList.clear();
    }

    /**
     * Returns the cached profile, first caching an empty one (name still null) for a new uid.
     */
    public static UserProfile getProfile(String uid) {
        UserProfile profile = profiles.get(uid);
        if (profile == null) {
            profile = new UserProfile(uid);
            profiles.put(uid, profile);
        }
        return profile;
    }

    public static String getDisplayName(String uid) {
        return getDisplayName(getProfile(uid));
    }

    /**
     * First and last name joined by a space, else the name; "" when there is neither.
     */
    public static String getDisplayName(UserProfile profile) {
        if (profile == null) {
            return "";
        }
        String first = profile.firstName != null ? profile.firstName.trim() : "";
        String last = profile.lastName != null ? profile.lastName.trim() : "";
        String name = (first + " " + last).trim();
        if (name.isEmpty() && profile.name != null) {
            name = profile.name;
        }
        return name;
    }

    /**
     * The first group, or the home placeholder while there is none.
     */
    public static GroupInfo getCurrentGroup() {
        return groups.isEmpty() ? HOME_GROUP : groups.get(0);
    }

    public static GroupInfo findGroup(String id) {
        for (GroupInfo group : groups) {
            if (group.id != null && group.id.equals(id)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The groups that have uid as a member.
     */
    public static List<GroupInfo> query(String uid) {
        List<GroupInfo> found = new ArrayList<>();
        for (GroupInfo group : groups) {
            if (group.indexOfMember(uid) != -1) {
                found.add(group);
            }
        }
        return found;
    }

    /**
     * True when uid is on the member dashboard.
     */
    public static boolean contains(String uid) {
        return uids.contains(uid);
    }

    /**
     * Stores the device's reported place as uid's location. Returns false, storing nothing, when
     * the report is not newer than the stored one.
     */
    public static boolean putDevice(String uid, DeviceInfo device) {
        PlaceRecord place = locations.get(uid);
        if (device.ft <= (place != null ? place.time : 0L)) {
            return false;
        }
        if (place == null) {
            place = new PlaceRecord();
            locations.put(uid, place);
        }
        place.time = device.ft;
        place.latitude = device.lat;
        place.longitude = device.lnt;
        place.site = device.site;
        place.rsite = device.rsite;
        place.city = device.city;
        place.type = device.p;
        place.addr = device.addr;
        place.areaid = device.areaid;
        place.alias = device.alias;
        return true;
    }
}

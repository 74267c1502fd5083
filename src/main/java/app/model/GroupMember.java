/*
 * Group member identified by uid: equals and hashCode both use uid, so two objects with the same
 * uid match.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

/**
 * 群成员对象
 */
public class GroupMember implements Serializable {

    public String uid;
    public int role;
    public String name;
    public int permit = -1; // 权限
    public List<DeviceInfo> devices;

    public GroupMember() {
    }

    public GroupMember(String uid, int role) {
        this.uid = uid;
        this.role = role;
    }

    /**
     * 是否群管理员
     */
    public boolean isAdmin() {
        return role == 1;
    }

    /**
     * 是否有群成员管理权限
     */
    public boolean canManage() {
        // Tests bit 0x04 of permit; its default of -1 has every bit set, so this returns true
        // until permit is assigned.
        return (permit & 0x04) != 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        return (obj instanceof GroupMember) && uid != null && uid.equals(((GroupMember) obj).uid);
    }

    @Override
    public int hashCode() {
        // Falls back to identity hashing when uid is null, matching equals, which never matches a
        // null uid.
        return uid != null ? uid.hashCode() : super.hashCode();
    }
}

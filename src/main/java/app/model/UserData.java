/*
 * Per-user data bundle keyed by uid: a message, moments, calendar entries, lock state and an app
 * usage record. The lists and state objects are created with the bundle and never replaced, so
 * holders can keep references to them.
 */
package app.model;

import app.chat.model.Message2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户数据
 */
public class UserData implements Serializable {
    public String uid = "";
    public Message2 message;
    /**
     * Starts empty; callers add to it rather than assign a new list.
     */
    public final List<Post> moments = new ArrayList<Post>();
    public final List<CalendarEvent> calendars = new ArrayList<CalendarEvent>();
    // 设备状态信息
    public final LockState status = new LockState();
    public final AppUsageRecord usageBean = new AppUsageRecord();

    /**
     * 谁的UserInfo
     */
    public UserData(String uid) {
        this.uid = uid;
    }
}

/*
 * Keeps the add-schedule page's member list in step with bus events for that page's group: code
 * 401 reloads the whole list from the cache, 410 appends a joined member and 411 removes a
 * departed one. Events for other groups and any other code are ignored.
 */
package app.calendar.ui;

import com.brivanix.kuaibao.calendar.add.AddCalendarActivity;

import app.core.kit.calendar.ui.UserListAdapter;
import app.media.cache.UserCache;
import app.media.cache.ContactRepository;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.model.GroupMember;
import app.model.UserProfile;

import java.util.List;

/**
 * 处理新增日程页面的事件
 */
public class AddCalendarEventHandler extends EventSubscriber {
	/**
	 * The handler reads this page's group and member adapter on every event.
	 */
	public final AddCalendarActivity activity;

	public AddCalendarEventHandler(AddCalendarActivity activity, boolean bind) {
		super(bind);
		this.activity = activity;
	}

	@Override
	public void onEvent(BusEvent event) {
		switch (event.code) {
		case 401:
			// The list is cleared before the cached members are inserted at index 0, so a repeated
			// 401 does not duplicate rows.
			UserListAdapter adapter = activity.userAdapter;
			List<UserProfile> carees = UserCache.getMembers(activity.group);
			adapter.clear();
			adapter.insertAll(0, carees);
			break;
		case 410:
			// 有新成员加入
			if (activity.group.equals(event.target)) {
				// event.payload must be a GroupMember; the profile is looked up by its uid.
				UserProfile addUser = ContactRepository.getProfile(((GroupMember) event.payload).uid);
				// 新成员放到末尾 不排序
				UserListAdapter members = activity.userAdapter;
				// The position is taken before adding, so it is the new row's index, e.g. 3
				// existing rows give an insert at 3.
				int pos = members.items.size();
				members.items.add(addUser);
				members.notifyItemInserted(pos);
			}
			break;
		case 411:
			// 有新成员离开
			if (activity.group.equals(event.target)) {
				// A new profile holding only the departed member's uid is what gets passed to the
				// adapter's remove.
				UserProfile remove = new UserProfile(((GroupMember) event.payload).uid);
				activity.userAdapter.remove(remove);
			}
			break;
		default:
			break;
		}
	}
}

/*
 * Wraps a Post from the current user, carrying the notice type, since value and text "false", in a
 * BusEvent coded 2005 for receiver, then posts it on EventBus.
 */
package app.permission;

import app.event.BusEvent;
import app.event.EventBus;
import app.model.Post;
import app.model.UserProfile;

public class EventSender {

	public static void post(String receiver, int noticeType, long since) {
		Post post = new Post();
		post.since = since;
		post.poster = UserProfile.currentUid;
		post.data.type = noticeType;
		post.data.text = "false";
		BusEvent event = new BusEvent(2005, receiver, post);
		EventBus.instance.post(event);
	}
}

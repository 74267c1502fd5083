/*
 * Builds the dashboard list. Each item is a UserData, and getItemViewType picks a holder from its
 * uid, whether it carries a message, and the typeOffset given at construction. The adapter passes
 * itself to every holder as its event listener, and it forwards row touches to its own listener
 * when that listener accepts touches. Holders draw their whole row in setData and redraw parts of
 * it in onNotify, which receives an event code, a position and a payload. Clicks go back out
 * through dispatchEvent, with one code per control. Group titles, profiles, display names and
 * locations are read from shared static state in ContactRepository.
 */
package app.dashboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.media.cache.ContactRepository;
import app.chat.model.Message2;
import app.image.AvatarImageLoader;
import app.model.CalendarEvent;
import app.model.GroupInfo;
import app.model.PlaceRecord;
import app.model.Post;
import app.model.UserData;
import app.model.UserProfile;
import app.util2.AppUtils;
import app.util.AppHelper;

import java.util.Date;

/**
 * Serves both as the list adapter and as the listener handed to every holder, so each holder
 * reports its events to this adapter.
 */
public class DashboardAdapter extends BaseListAdapter implements View.OnTouchListener {

    /**
     * Fixed for each adapter: non-header rows get view type typeOffset + 1, and the header holder
     * receives it as its group type.
     */
    public final int typeOffset;

    public DashboardAdapter(ItemEventListener listener, int typeOffset) {
        super(listener);
        this.typeOffset = typeOffset;
    }

    @Override
    public int getItemViewType(int position) {
        UserData data = (UserData) items.get(position);
        // the "o" entry is the group header, or a message row once a message is attached
        if ("o".equals(data.uid)) {
            return data.message == null ? 0 : 3;
        }
        // Every other row maps through the offset: typeOffset 0 gives type 1, a
        // ScheduleViewHolder, and typeOffset 1 gives type 2, a DeviceViewHolder.
        return typeOffset + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 3, the message row, falls to the default branch, as does any type without its own
        // case.
        switch (viewType) {
            default:
                return new MessageViewHolder(createItemView(parent, R.layout.dashboard_message), this);
            case 0:
                // Header rows pass typeOffset on, so the header shows the primary group when the
                // offset is 0 and the secondary group otherwise.
                return new GroupViewHolder(createItemView(parent, R.layout.dash_list_place), this, typeOffset);
            case 1:
                return new ScheduleViewHolder(createItemView(parent, R.layout.dashboard_item), this);
            case 2:
                return new DeviceViewHolder(createItemView(parent, R.layout.dashboard_item2), this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Forwards the touch only when the outer listener accepts touches, but reports it as
        // handled either way, so the touched view's own touch handling does not run.
        if (listener instanceof View.OnTouchListener) {
            ((View.OnTouchListener) listener).onTouch(v, event);
        }
        return true;
    }

    /**
     * Header row showing a group's name and member count, with two extra buttons only for the
     * primary group.
     */
    public static class GroupViewHolder extends ItemViewHolder {
        public final TextView titleView;
        public final int groupType;

        public GroupViewHolder(View itemView, ItemEventListener listener, int type) {
            super(itemView, listener);
            // Assumes the listener also implements View.OnTouchListener; the adapter passes
            // itself, which does, so header touches reach onTouch.
            itemView.setOnTouchListener((View.OnTouchListener) listener);

            titleView = itemView.findViewById(R.id.title);
            titleView.setOnClickListener(this);
            // Only type 0 wires the two buttons; for other types they are removed from the layout,
            // so only the primary header sends codes 120 and 121.
            if (type == 0) {
                itemView.findViewById(R.id.app_usage).setOnClickListener(this);
                itemView.findViewById(R.id.lock_screen).setOnClickListener(this);
            } else {
                itemView.findViewById(R.id.app_usage).setVisibility(View.GONE);
                itemView.findViewById(R.id.lock_screen).setVisibility(View.GONE);
            }
            groupType = type;
        }

        @Override
        public void onNotify(int eventCode, int position, Object obj) {
            switch (eventCode) {

                // Code 110 rebuilds the title, picking up a changed member count.
                case 110:
                    updateTitle();
                    break;
            }
        }

        @Override
        public void setData(Object data) {
            this.data = (UserData) data;
            updateTitle();
        }

        public final void updateTitle() {
            GroupInfo groupInfo;
            if (groupType == 0) {
                groupInfo = ContactRepository.PRIMARY_GROUP;
            } else {
                groupInfo = ContactRepository.SECONDARY_GROUP;
            }
            // A group named Family with 3 members reads "Family(3)" followed by four spaces.
            String str = groupInfo.name + "(" + groupInfo.members.size() + ")    ";
            titleView.setText(str);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                // Each control sends its own code: 6 for the title, 120 and 121 for the two
                // buttons.
                case R.id.title:
                    dispatchEvent(6);
                    break;
                case R.id.app_usage:
                    dispatchEvent(120);
                    break;
                case R.id.lock_screen:
                    dispatchEvent(121);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onViewAttached() {
            // fill the parent's height minus a fixed 134dp
            View parent = (View) itemView.getParent();
            if (parent != null) {
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                int height = parent.getHeight();
                // Converts 134dp to pixels; at density 3 this subtracts 402 px from the parent's
                // height.
                int subValue = (int) (itemView.getResources().getDisplayMetrics().density * 134f);
                layoutParams.height = height - subValue;
            }
        }
    }

    /**
     * Row for one member: name, avatar, a battery icon drawn into a private bitmap, battery
     * percent, network icon and a distance text.
     */
    public static class DeviceViewHolder extends ItemViewHolder<UserData> {
        public final TextView nameView, percentView;
        public final ImageView avatarView, shapeView;
        public final TextView siteView;
        public final ImageView networkView;
        public final Bitmap batteryBitmap;

        public DeviceViewHolder(View itemView, ItemEventListener listener) {
            super(itemView, listener);

            nameView = itemView.findViewById(R.id.name);
            avatarView = itemView.findViewById(R.id.avatar);
            shapeView = itemView.findViewById(R.id.shape);
            percentView = itemView.findViewById(R.id.percent);
            float density = itemView.getResources().getDisplayMetrics().density;
            // Allocated once and redrawn in place by each updateBattery call; 22x10 dp, so 44x20
            // px at density 2.
            batteryBitmap = Bitmap.createBitmap((int) (density * 22), (int) (density * 10), Bitmap.Config.ARGB_8888);
            siteView = itemView.findViewById(R.id.site);
            networkView = itemView.findViewById(R.id.network);
        }

        @Override
        public void onNotify(int type, int position, Object obj) {
            // Code 101 refreshes only the name, 100 the name and avatar, 110 the battery and
            // network, and 113 the distance when its payload is a PlaceRecord.
            switch (type) {

                case 101:
                    nameView.setText(ContactRepository.getDisplayName(data.uid));
                    break;
                case 110:
                    updateBattery();
                    break;
                case 113:
                    if (obj instanceof PlaceRecord) {
                        updateLocation((PlaceRecord) obj);
                    }
                    break;
                case 100:
                    updateUser();
                    break;
            }
        }

        /**
         * A null site shows location_none. Otherwise the distance is measured to the place stored
         * under UserProfile.currentUid. Above 1000 m it shows kilometres as a fraction. Up to
         * 500 m it shows the together text. Between the two it shows whole metres, so 750.6
         * becomes 750. With no stored place, only the city is shown.
         */
        public void updateLocation(PlaceRecord site) {
            if (site == null) {
                siteView.setText(R.string.location_none);
            } else {
                // The reference point is the current user's own stored place, looked up by
                // UserProfile.currentUid, not the row user's place.
                PlaceRecord place = ContactRepository.locations.get(UserProfile.currentUid);
                if (place != null) {
                    double meters = AppHelper.distanceMeters(site.latitude, site.longitude,
                            place.latitude, place.longitude);
                    if (meters > 1000) {
                        siteView.setText(siteView.getResources().getString(R.string.site_distance_km,
                                site.city, meters / 1000));
                    } else if (meters <= 500) {
                        siteView.setText(R.string.together);
                    } else {
                        siteView.setText(siteView.getResources().getString(R.string.site_distance_m,
                                site.city, (long) meters));
                    }
                } else {
                    siteView.setText(siteView.getResources().getString(R.string.site_distance_none, site.city));
                }
            }
        }

        public void updateUser() {
            // Reads the profile from ContactRepository by uid on each call, so a code 100
            // notification picks up a changed name or avatar.
            UserProfile profile = ContactRepository.getProfile(data.uid);
            nameView.setText(ContactRepository.getDisplayName(profile));
            AvatarImageLoader.loadAvatar(avatarView, profile);
        }

        public void updateBattery() {
            percentView.setText(data.status.battery + "%");
            int battery = data.status.battery;
            float density = itemView.getResources().getDisplayMetrics().density;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Levels above 20 use the first paint color and levels of 20 or below use the second;
            // the text color and tint below use the same threshold.
            paint.setColor(battery > 20 ? 0xff999999 : 0xfffa4275);
            Canvas canvas = new Canvas(batteryBitmap);
            // The bitmap is reused, so the previous bar has to be wiped before the new one is
            // drawn.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // battery level bar, scaled to the remaining percentage
            canvas.drawRect(density, density,
                    19 * density * battery / 100, density * 9, paint);
            if (data.status.battery > 20) {
                percentView.setTextColor(0xff666666);
                shapeView.getBackground().setColorFilter(0xff999999, PorterDuff.Mode.SRC_ATOP);
            } else {
                percentView.setTextColor(0xfffa4275);
                shapeView.getBackground().setColorFilter(0xfffa4275, PorterDuff.Mode.SRC_ATOP);
            }
            shapeView.setImageBitmap(batteryBitmap);

            // Offline takes precedence over the network type; when online, network 0 selects the
            // wifi icon and any other value the 4G icon.
            if (data.status.online) {
                networkView.setImageResource(data.status.network == 0 ? R.mipmap.img_wifi : R.mipmap.img_4g);
            } else {
                networkView.setImageResource(R.mipmap.img_nonet);
            }
        }

        @Override
        public void setData(UserData data) {
            this.data = data;

            // data must be set first because each update reads this.data; a uid with no entry in
            // ContactRepository.locations shows location_none.
            updateUser();
            updateBattery();
            updateLocation(ContactRepository.locations.get(data.uid));
        }

        @Override
        public void onClick(View view) {
            // Any view without its own case sends code 1. This holder registers no click listeners
            // itself; ScheduleViewHolder does.
            switch (view.getId()) {
                case R.id.option:
                    dispatchEvent(11);
                    break;
                case R.id.badge:
                    dispatchEvent(12);
                    break;
                case R.id.avatar:
                    dispatchEvent(14);
                    break;
                default:
                    dispatchEvent(1);
                    break;
            }
        }
    }

    /**
     * Extended member row that adds a rotating moment line, up to two calendar entries and offline
     * markers; as a Runnable it drives the rotation through handler.
     */
    public static class ScheduleViewHolder extends DeviceViewHolder implements Runnable {
        public final TextSwitcher momentSwitcher;
        public final View listView;
        public final TextView[] scheduleViews;
        public final View indicatorView;
        /**
         * Bound to the looper of the thread that creates the holder; run is posted here every 10
         * seconds while more than one moment is shown online.
         */
        public final Handler handler = new Handler();
        public final View lineView;
        /**
         * Index into data.moments of the moment on screen; reset to 0 on each online
         * updateMoments.
         */
        public int momentIndex;
        public final View warningView;
        public final View offlineView;
        /**
         * Last online flag seen, so a code 110 update reruns updateMoments only when the online
         * state flips.
         */
        public boolean wasOnline;

        /**
         * One of these is picked for lineView on each bind.
         */
        public static final int[] COLORS = {0xffffc784, 0xffff9ea4, 0xffb8e986};

        public ScheduleViewHolder(View view, ItemEventListener listener) {
            super(view, listener);
            momentSwitcher = view.findViewById(R.id.moment);
            listView = view.findViewById(R.id.list);
            scheduleViews = new TextView[2];
            scheduleViews[0] = view.findViewById(R.id.schedule1);
            scheduleViews[1] = view.findViewById(R.id.schedule2);
            indicatorView = view.findViewById(R.id.indicator);
            lineView = view.findViewById(R.id.line);

            // These registrations are what make onClick fire for the avatar, option, badge and
            // offline views.
            avatarView.setOnClickListener(this);
            view.findViewById(R.id.option).setOnClickListener(this);
            view.findViewById(R.id.badge).setOnClickListener(this);
            (offlineView = view.findViewById(R.id.offline)).setOnClickListener(this);
            warningView = view.findViewById(R.id.warning);
        }

        @Override
        public void onViewDetached() {
            // Stops the rotation when the row leaves the screen, so the handler no longer updates
            // a detached view.
            handler.removeCallbacks(this);
        }

        @Override
        public void onNotify(int eventCode, int position, Object obj) {
            switch (eventCode) {

                // Code 7 carries a CalendarEvent, and indexOf relies on its equals: a matching
                // entry is replaced in place, and a new event that lists this user is put at the
                // front.
                case 7:
                    CalendarEvent event = (CalendarEvent) obj;
                    int index = data.calendars.indexOf(event);
                    if (index != -1) {
                        data.calendars.set(index, event);
                        updateSchedules();
                    } else if (event.users.contains(data.uid)) {
                        data.calendars.add(0, event);
                        updateSchedules();
                    }
                    break;
                // Code 8 carries a calendar id; only the first calendar with that id is removed,
                // then the loop stops.
                case 8:
                    Long calendarId = (Long) obj;
                    for (int i = 0; i < data.calendars.size(); i++) {
                        if (data.calendars.get(i).id == calendarId) {
                            data.calendars.remove(i);
                            updateSchedules();
                            break;
                        }
                    }
                    break;
                case 112:
                    updateMoments();
                    break;
                case 111:
                    updateSchedules();
                    break;
                case 110:
                    updateBattery();
                    // The online state changed, so the moment line is redone (offline text or
                    // rotation) and the new state is recorded.
                    if (wasOnline != data.status.online) {
                        updateMoments();
                        wasOnline = data.status.online;
                    }
                    break;
                // Codes 100, 101 and 113 go to the member row's handling.
                default:
                    super.onNotify(eventCode, position, obj);
                    break;
            }
        }

        @Override
        public void setData(UserData data) {
            // The view is rebuilt on every bind; wasOnline is taken from the new data before
            // updateMoments runs.
            this.data = data;
            updateUser();
            updateBattery();
            updateLocation(ContactRepository.locations.get(data.uid));
            wasOnline = this.data.status.online;
            updateUser();
            updateBattery();
            updateMoments();
            updateSchedules();
            updateLocation(ContactRepository.locations.get(data.uid));
            // nanoTime modulo 3 picks the line color index.
            lineView.setBackgroundColor(COLORS[(int) (System.nanoTime() % 3)]);
        }

        @Override
        public void onClick(View view) {
            // The offline marker and the offline-mode switcher both send code 122; updateMoments
            // makes the switcher clickable only while offline.
            if (view == momentSwitcher || view == offlineView) {
                dispatchEvent(122);
            } else {
                super.onClick(view);
            }
        }

        public String formatMoment(Post post) {
            int resourceId = 0;
            String text = null;

            // Known system types map to a string resource; any other type shows the post's own
            // text unchanged.
            switch (post.data.type) {
                case 30:
                    resourceId = R.string.perm_app_usage0;
                    break;
                case 32:
                    resourceId = R.string.perm_floating_window0;
                    break;
                case 31:
                    resourceId = R.string.perm_notification0;
                    break;
                case 20:
                    resourceId = R.string.battery_low;
                    break;
                case 33:
                    resourceId = R.string.perm_system_setting0;
                    break;
            }

            // System types get post.since formatted as MM-dd HH:mm, four spaces, then the
            // localized notice.
            if (resourceId != 0) {
                text =
                        AppUtils.formatTimestampWith("MM-dd HH:mm", post.since)
                                + "    " + itemView.getContext().getString(resourceId);
            } else {
                text = post.data.text;
            }
            return text;
        }

        /**
         * Shows at most the first two calendars. With size 0, no_calendar goes in the first row
         * and the line and the second row are hidden. With size 1, the second row is hidden. More
         * than two shows the indicator, so five entries show two rows plus the indicator.
         */
        public void updateSchedules() {
            int size = data.calendars.size();
            if (size == 0) {
                scheduleViews[0].setText(R.string.no_calendar);
                scheduleViews[1].setVisibility(View.GONE);
                lineView.setVisibility(View.INVISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);
                int max = Math.min(size, 2);
                for (int index = 0; index < max; index++) {
                    CalendarEvent event = data.calendars.get(index);
                    scheduleViews[index].setText(itemView.getContext().getString(R.string.schedule_item,
                            AppUtils.formatDateTime(event.start, false), event.title));
                }
                // Makes the second row visible again if an earlier bind or update hid it, since
                // holders are reused.
                scheduleViews[1].setVisibility(size == 1 ? View.GONE : View.VISIBLE);
            }
            indicatorView.setVisibility(size > 2 ? View.VISIBLE : View.INVISIBLE);
        }

        public void updateMoments() {
            // Cancels any pending rotation first, so repeated calls never leave two rotations
            // running.
            handler.removeCallbacks(this);

            int size = data.moments.size();
            // Offline: shows no_online, makes the text clickable and shows both markers;
            // visibility is checked first to skip redundant setVisibility calls.
            if (!data.status.online) {
                momentSwitcher.setText(AppUtils.getStringOrEmpty(R.string.no_online));
                momentSwitcher.setOnClickListener(this);
                if (offlineView.getVisibility() != View.VISIBLE)
                    offlineView.setVisibility(View.VISIBLE);
                if (warningView.getVisibility() != View.VISIBLE)
                    warningView.setVisibility(View.VISIBLE);
            } else {
                // Online: the rotation restarts from the first moment and the switcher stops
                // reacting to clicks.
                momentIndex = 0;
                momentSwitcher.setOnClickListener(null);
                if (offlineView.getVisibility() != View.INVISIBLE)
                    offlineView.setVisibility(View.INVISIBLE);
                if (warningView.getVisibility() != View.GONE)
                    warningView.setVisibility(View.GONE);
                if (size > 0) {
                    // rotate through the moments every 10 seconds
                    if (size > 1) {
                        // Only two or more moments are rotated; a single moment stays fixed.
                        handler.postDelayed(this, 10000);
                    }
                    momentSwitcher.setText(formatMoment(data.moments.get(momentIndex)));
                } else {
                    momentSwitcher.setText(AppUtils.getStringOrEmpty(R.string.no_sys_message));
                }
            }
        }

        @Override
        public void run() {
            int size = data.moments.size();
            // Advances and wraps: with 3 moments the index goes 0, 1, 2, 0. Posting again keeps
            // the cycle going until removeCallbacks stops it.
            momentIndex = (momentIndex + 1) % size;
            handler.postDelayed(this, 10000);
            momentSwitcher.setText(formatMoment(data.moments.get(momentIndex)));
        }
    }

    /**
     * Row showing a summary of the message attached to a header-type UserData.
     */
    public static class MessageViewHolder extends ItemViewHolder {
        public final TextView contentView;

        public MessageViewHolder(View view, ItemEventListener listener) {
            super(view, listener);
            contentView = view.findViewById(R.id.content);
        }

        @Override
        public void onNotify(int type, int position, Object data) {
            switch (type) {

                // Code 100 carries a UserProfile; the message is redrawn only when its user equals
                // that profile's uid.
                case 100:
                    if (((UserData) this.data).message != null &&
                            ((UserData) this.data).message.user.equals(((UserProfile) data).uid)) {
                        showMessage(((UserData) this.data).message);
                    }
                    break;
                // Code 101 carries the uid itself, which is compared directly with the message's
                // user.
                case 101:
                    if (((UserData) this.data).message != null
                            && ((UserData) this.data).message.user.equals(data)) {
                        showMessage(((UserData) this.data).message);
                    }
                    break;
                // Code 114 shows any Message2 payload directly.
                case 114:
                    if (data instanceof Message2) {
                        showMessage((Message2) data);
                    }
                    break;
            }
        }

        @Override
        public void setData(Object data) {
            UserData item = (UserData) data;
            this.data = item;
            // Without a message, contentView is not touched.
            if (item.message != null) {
                showMessage(item.message);
            }
        }

        public void showMessage(Message2 message) {
            contentView.setText(AppHelper.buildMessageSummary(itemView.getContext(), message));
        }
    }
}

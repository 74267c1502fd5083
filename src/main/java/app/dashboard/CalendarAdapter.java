package app.dashboard;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.chat.UserAvatarAdapter;
import app.media.cache.ContactRepository;
import app.model.CalendarEvent;
import app.model.UserProfile;
import app.util2.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * List of calendar events for the details dialog.
 */
public class CalendarAdapter extends BaseListAdapter<ItemViewHolder<CalendarEvent>, CalendarEvent> {

    public CalendarAdapter(ItemEventListener listener) {
        super(listener);
    }

    @NonNull
    @Override
    public ItemViewHolder<CalendarEvent> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = createItemView(parent, R.layout.dash_item_calendar);
        return new CalendarViewHolder(view, this);
    }

    public static class CalendarViewHolder extends ItemViewHolder<CalendarEvent> implements ItemEventListener {

        public final TextView timeView;
        public final TextView titleView;
        public final RecyclerView userList;
        public final UserAvatarAdapter userAdapter;
        public final TextView repeatView;
        public final TextView siteView;
        public final View statusView;
        public final View dividerView;

        public CalendarViewHolder(View itemView, ItemEventListener listener) {
            super(itemView, listener);
            timeView = itemView.findViewById(R.id.time);
            titleView = itemView.findViewById(R.id.title);
            userList = itemView.findViewById(R.id.user_list);
            // Six avatars per row.
            userList.setLayoutManager(new GridLayoutManager(itemView.getContext(), 6));
            userAdapter = new UserAvatarAdapter(this, R.layout.user_list_item2);
            userList.setAdapter(userAdapter);
            repeatView = itemView.findViewById(R.id.repeat);
            TextView remindView = itemView.findViewById(R.id.remind);
            siteView = itemView.findViewById(R.id.site);
            statusView = itemView.findViewById(R.id.status);
            dividerView = itemView.findViewById(R.id.divider);
        }

        @Override
        public void setData(CalendarEvent data) {
            CalendarEvent event = data;
            this.data = event;
            dividerView.setVisibility(getAdapterPosition() == 0 ? View.GONE : View.VISIBLE);

            // Start and end on separate lines joined by a bar. ROOT locale keeps the pattern
            // independent of the device language.
            timeView.setText(String.format(Locale.ROOT, "%s\n|\n%s",
                    AppUtils.formatDateWith("HH:mm", new Date(event.start)), AppUtils.formatDateWith("HH:mm", new Date(event.end))));
            titleView.setText(event.title);

            // Cleared before refilling so a recycled holder keeps none of the previous event's
            // avatars.
            userAdapter.clear();
            for (String userId : event.users) {
                UserProfile profile = ContactRepository.getProfile(userId);
                int size = userAdapter.items.size();
                userAdapter.items.add(profile);
                userAdapter.notifyItemInserted(size);
            }


            if (event.repeat != null) {
                switch (event.repeat) {
                    case "D":
                        showRepeatLabel(R.string.day);
                        break;
                    case "W":
                        long date = event.start;
                        Resources res = itemView.getResources();
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(date);
                        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). (d + 5) % 7 maps
                        // Monday to 0 and Sunday to 6, so R.array.weeks must start with Monday.
                        // Wednesday, 4, becomes 2.
                        weekDay = (weekDay + 5) % 7;
                        String days[] = res.getStringArray(R.array.weeks);
                        String repeatEvery = res.getString(R.string.repeat_every, days[weekDay]);
                        repeatView.setText(repeatEvery);
                        repeatView.setVisibility(View.VISIBLE);
                        break;
                    case "M":
                        showRepeatLabel(R.string.month);
                        break;
                    case "Y":
                        showRepeatLabel(R.string.year);
                        break;
                    // Unknown repeat codes hide the label but leave its earlier text.
                    default:
                        repeatView.setVisibility(View.GONE);
                        break;
                }
            } else {
                // No repeat clears the text as well as hiding it.
                repeatView.setText("");
                repeatView.setVisibility(View.GONE);
            }


            // A null or empty location name shows the no-location string.
            if (TextUtils.isEmpty(event.loc_name)) {
                siteView.setText(R.string.location_none);
            } else {
                siteView.setText(event.loc_name);
            }
            statusView.setSelected(event.checked);
        }

        /**
         * Fills repeat_every with the given unit name and makes the label visible.
         */
        public void showRepeatLabel(int res) {
            Resources r = itemView.getResources();
            String day = r.getString(res);
            String repeatEvery = r.getString(R.string.repeat_every, day);
            repeatView.setText(repeatEvery);
            repeatView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemEvent(int id, int position, Object data) {
        }
    }
}

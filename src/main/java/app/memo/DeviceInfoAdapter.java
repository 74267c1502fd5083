/*
 * Shows device entries in a RecyclerView list. Each row shows the device name with a view-screen
 * button and a lock button. The lock button's text and background follow a per-device boolean
 * preference, and the button can be hidden for the whole adapter. Clicks become event codes passed
 * to the adapter, which every holder receives as its listener.
 */
package app.memo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.model.DeviceInfo;
import app.util2.AppUtils;

public class DeviceInfoAdapter extends BaseListAdapter {
    /**
     * Read only when holders are created, so a later change affects only rows built afterwards.
     */
    public boolean hideLock;
    public DeviceInfoAdapter(ItemEventListener listener,boolean hideLock) {
        super(listener);
        this.hideLock=hideLock;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        final View itemView=createItemView(viewGroup,R.layout.device_info_item);
        return new DeviceViewHolder(itemView,this,hideLock);
    }

    public static class DeviceViewHolder extends ItemViewHolder{
        public TextView deviceName;
        public TextView screenButton;
        public TextView lockButton;

        public DeviceViewHolder(View itemView, ItemEventListener listener,boolean hideLock) {
            super(itemView, listener);
            deviceName=itemView.findViewById(R.id.device_name);
            screenButton=itemView.findViewById(R.id.view_screen);
            screenButton.setOnClickListener(this);
            lockButton=itemView.findViewById(R.id.btn_lock);
            if(hideLock){
                // GONE removes the button from the row's layout, so it takes no space.
                lockButton.setVisibility(View.GONE);
            }
            lockButton.setOnClickListener(this);
        }

        @Override
        public void setData(Object obj) {
            DeviceInfo info=(DeviceInfo) obj;
            data=info;
            deviceName.setText(info.name);
            // Example: a device with id "a1" reads "screen_lock_a1" from "pref_app". A missing key
            // counts as unlocked and shows the lock action.
            final String pref="screen_lock_"+info.id;
            final boolean locked= AppUtils.getBoolPref(itemView.getContext(),"pref_app",pref,false);
            if (!locked) {
                lockButton.setText(R.string.lock_screen);
                lockButton.setBackground(AppUtils.getResources().getDrawable(R.drawable.button_lock,null));
            } else {
                lockButton.setText(R.string.screen_locked);
                lockButton.setBackground(AppUtils.getResources().getDrawable(R.drawable.button_unlock,null));
            }
        }

        @Override
        public void onClick(View v) {
            // The lock button sends 202 and view-screen sends 200, the codes MemoItemClickListener
            // acts on. A click on any other view sends 1.
            int id = v.getId();
            if (id == R.id.btn_lock) {
                dispatchEvent(202);
            } else if (id == R.id.view_screen) {
                dispatchEvent(200);
            } else {
                dispatchEvent(1);
            }
        }
    }
}

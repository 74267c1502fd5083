/*
 * Forwards a checkmark tap to the holder's listener as action 3, with the holder's current
 * position and bound item; ResourcesItemListener handles action 3 as a selection toggle.
 */
package app.localfile;

import android.view.View;

public class SelectImageClickListener implements
        View.OnClickListener {

    public final ImageSelectAdapter.ImageSelectViewHolder holder;

    public SelectImageClickListener(ImageSelectAdapter.ImageSelectViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        Object data = holder.data;
        holder.listener.onItemEvent(3,
                holder.getAdapterPosition(), data);
    }
}

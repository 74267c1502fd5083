/*
 * Base row holder that keeps the bound item and reports row events to an ItemEventListener with
 * its current adapter position. A click on the row view sends event type 1 with the item.
 * Subclasses override the empty hooks, which the adapter calls on attach, detach, recycle and
 * notifyHolders.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder<DATA> extends RecyclerView.ViewHolder implements View.OnClickListener {
  public final ItemEventListener listener;
  public DATA data;

  public ItemViewHolder(final View view,
                        final ItemEventListener listener) {
    super(view);
    this.listener = listener;
    view.setOnClickListener(this);
  }

  public void setData(final DATA data) {
    this.data = data;
  }

  // Event type 1 is a click on the item
  @Override public void onClick(final View view) {
    dispatchEvent(1);
  }

  public void dispatchEvent(final int type) {
    // listener must be non-null here. getAdapterPosition can return RecyclerView.NO_POSITION (-1)
    // while the row is being removed or laid out.
    listener.onItemEvent(type, getAdapterPosition(), data);
  }

  public void dispatchEventWithPayload(final int type, final Object payload) {
    listener.onItemEvent(type, getAdapterPosition(), payload);
  }

  public void onViewAttached() {

  }

  public void onViewDetached() {

  }

  public void onViewRecycled() {

  }

  public void onNotify(final int type, final int position, final Object data) {

  }
}

/*
 * Keeps a RecyclerView's rows in an in-memory list and pairs each list change with the matching
 * RecyclerView notify call, so editing items directly would leave the view out of step. Holders
 * get the item at their position through setData. The adapter tracks attached holders so
 * notifyHolders can push typed messages to on-screen rows. Item events reach the adapter as an
 * ItemEventListener and are forwarded to the listener given at construction, which may be null.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<VH extends ItemViewHolder<DATA>, DATA>
    extends RecyclerView.Adapter<VH> implements ItemEventListener {
  /**
   * Holders currently attached to the window. A holder is added on attach without duplicates, and
   * dropped when recycled or, if it is not recyclable, on detach.
   */
  public final List<VH> holders = new ArrayList<>(10);
  public final List<DATA> items = new ArrayList<>(10);
  public final ItemEventListener listener;

  public LayoutInflater inflater;

  public BaseListAdapter(final ItemEventListener listener) {
    this.listener = listener;
  }

  /**
   * Replaces all rows: clear notifies removal of the old range, then insertAll adds the new rows
   * from index 0. A null or empty list leaves the adapter empty.
   */
  public void setItems(final List<DATA> items) {
    clear();
    insertAll(0, items);
  }

  public void addOrUpdate(final DATA data) {
    // Lookup uses DATA.equals, so an item that matches by its own equality rule, such as the same
    // id, is replaced in place rather than appended.
    final int index = items.indexOf(data);
    if (index == -1) {
      final int end = items.size();
      items.add(data);
      notifyItemInserted(end);
    } else {
      items.set(index, data);
      notifyItemChanged(index);
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override public void onItemEvent(final int type, final int position, final Object data) {
    if (listener != null) {
      listener.onItemEvent(type, position, data);
    }
  }

  @Override
  public void onBindViewHolder(final VH viewHolder, final int position) {
    bindItem(viewHolder, position);
  }

  @Override
  public void onViewAttachedToWindow(final VH holder) {
    // The contains check keeps a holder listed once if it is attached again without being recycled
    // in between.
    if (!holders.contains(holder)) {
      holders.add(holder);
    }
    holder.onViewAttached();
  }

  @Override
  public void onViewDetachedFromWindow(final VH holder) {
    // Recyclable holders stay listed while detached and leave only in onViewRecycled; others are
    // dropped here.
    if (!holder.isRecyclable()) {
      holders.remove(holder);
    }
    holder.onViewDetached();
  }

  @Override
  public void onViewRecycled(final VH holder) {
    holders.remove(holder);
    holder.onViewRecycled();
  }

  public void insert(final int position, final DATA data) {
    final int count = items.size();
    // A position at or past the end appends: with 3 items, insert(7, x) puts x at index 3 and
    // notifies index 3. A negative position makes List.add throw.
    if (position < count) {
      items.add(position, data);
      notifyItemRangeInserted(position, 1);
    } else {
      items.add(data);
      notifyItemInserted(count);
    }
  }

  public void add(final DATA data) {
    final int end = items.size();
    items.add(data);
    notifyItemInserted(end);
  }

  public void addAll(final List<DATA> datas) {
    insertAll(items.size(), datas);
  }

  /**
   * Items go in one by one at begin, begin+1 and so on, keeping their order, and one range
   * notification covers them all. begin must lie within 0..size or List.add throws.
   */
  public void insertAll(final int begin, final List<DATA> datas) {
    if (datas == null) {
      return;
    }
    final int count = datas.size();
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        items.add(begin + i, datas.get(i));
      }
      notifyItemRangeInserted(begin, count);
    }
  }

  public void insertArray(final int begin, final DATA[] datas) {
    if (datas == null || datas.length <= 0) {
      return;
    }
    for (int i=0; i < datas.length; i++) {
      items.add(begin + i, datas[i]);
    }
    notifyItemRangeInserted(begin, datas.length);
  }

  /**
   * Inflates the row layout layoutRes for parent without attaching it. The inflater is made from
   * the first parent's context and then reused.
   */
  public View createItemView(final ViewGroup parent, final int layoutRes) {
    if (inflater == null) {
      inflater = LayoutInflater.from(parent.getContext());
    }
    return inflater.inflate(layoutRes, parent, false);
  }

  public int indexOf(final DATA data) {
    return items.indexOf(data);
  }

  public DATA getItem(final int position) {
    return items.get(position);
  }

  // Position -1 notifies every attached holder
  public void notifyHolders(final int type, final int position, final Object data) {
    // Only the first holder whose adapter position matches is notified. The position argument is
    // not passed on; onNotify always gets 0.
    if (position != -1) {
      for (final ItemViewHolder holder : holders) {
        if (holder.getAdapterPosition() == position) {
          holder.onNotify(type, 0, data);
          break;
        }
      }
    } else {
      for (final ItemViewHolder holder : holders) {
        holder.onNotify(type, 0, data);
      }
    }
  }

  public void bindItem(final VH holder, final int position) {
    // A position past the end leaves the holder with whatever data it already had.
    if (position < items.size()) {
      holder.setData(items.get(position));
    }
  }

  public int remove(final DATA data) {
    final int index = items.indexOf(data);
    if (index != -1) {
      items.remove(index);
      notifyItemRangeRemoved(index, 1);
    }
    return index;
  }

  public DATA removeAt(final int position) {
    DATA data = null;
    // An out-of-range position returns null and changes nothing.
    if (position >= 0 && position < items.size()) {
      data = items.remove(position);
      notifyItemRangeRemoved(position, 1);
    }
    return data;
  }

  public void setItem(final int position, final DATA data) {
    // Only -1 is skipped; any other out-of-range position makes List.set throw.
    if (position != -1) {
      items.set(position, data);
      notifyItemRangeChanged(position, 1, null);
    }
  }

  public boolean updateItem(final DATA data) {
    final int index = items.indexOf(data);
    if (index != -1) {
      items.set(index, data);
      notifyItemChanged(index);
      return true;
    }
    return false;
  }

  public void clear() {
    // The count is taken before clearing so the removal notice covers every previous row. Clearing
    // an empty list notifies a range of 0.
    final int count = items.size();
    items.clear();
    notifyItemRangeRemoved(0, count);
  }
}

/*
 * Adds single selection to BaseListAdapter. selectedPosition holds the selected row, or -1 for
 * none, and selection state reaches holders as event type 3 through onNotify with a Boolean.
 * bindItem pushes that state on every bind, setSelectedPosition and updateSelection push it to
 * attached holders, and type-3 events from holders move the selection. Inserts and removes shift
 * selectedPosition so it keeps pointing at the same item.
 */
package app.adapter;

import java.util.List;

public abstract class SingleSelectAdapter<VH extends ItemViewHolder<DATA>, DATA>
    extends BaseListAdapter<VH, DATA> {
  public int selectedPosition = -1;

  public SingleSelectAdapter(final ItemEventListener listener) {
    super(listener);
  }

  // Event type 3 carries the selection state
  public void updateSelection(final boolean selected) {
    if (selectedPosition >= 0) {
      for (final VH holder : holders) {
        if (selectedPosition == holder.getAdapterPosition()) {
          holder.onNotify(3, 0, selected);
          break;
        }
      }
    }
  }

  /**
   * Each attached holder is checked against both positions, so the old row turns off and the new
   * row turns on in one pass. Rows that are not attached get the state when they are next bound.
   */
  public void setSelectedPosition(final int position) {
    for (final VH holder : holders) {
      final int i = holder.getAdapterPosition();
      if (selectedPosition == i) {
        holder.onNotify(3, 0, false);
      }
      if (position == i) {
        holder.onNotify(3, 0, true);
      }
    }
    selectedPosition = position;
  }

  @Override public void onItemEvent(final int type, final int position, final Object data) {
    if (type == 3) {
      // Reselecting the same row only forwards the event. Choosing a new row first turns off the
      // old holder, then records the new position.
      if (selectedPosition != position) {
        updateSelection(false);
        selectedPosition = position;
      }
      if (listener != null) {
        listener.onItemEvent(type, position, data);
      }
    } else {
      if (listener != null) {
        listener.onItemEvent(type, position, data);
      }
    }
  }

  @Override
  public void insert(final int position, final DATA data) {
    super.insert(position, data);
    // Example: with the selection at 2, an insert at 1 or at 2 moves it to 3, because the selected
    // item shifts down.
    if (selectedPosition != -1 && selectedPosition >= position) {
      selectedPosition++;
    }
  }

  @Override
  public void insertAll(final int begin, final List<DATA> datas) {
    super.insertAll(begin, datas);
    // As insert: items going in at or before the selection shift it down by their count.
    if (datas != null && selectedPosition != -1 && selectedPosition >= begin) {
      selectedPosition += datas.size();
    }
  }

  @Override public void bindItem(final VH holder, final int position) {
    if (position < items.size()) {
      holder.setData(items.get(position));
    }
    holder.onNotify(3, 0, selectedPosition == position);
  }

  @Override
  public int remove(final DATA data) {
    final int index = super.remove(data);
    if (index != -1) {
      // Example: with the selection at 4, removing index 1 moves it to 3. Removing the selected
      // item keeps the same index, now the next item, or moves back one if it was last. Removing
      // the only item gives -1.
      if (selectedPosition > index) {
        selectedPosition--;
      } else {
        if (selectedPosition == index) {
          if (index == getItemCount()) {
            selectedPosition--;
          }
          // The new selected row is told it is selected, and the listener gets a type-3 event.
          // super.onItemEvent forwards the event without running this class's selection change.
          updateSelection(true);
          super.onItemEvent(3, selectedPosition, Boolean.TRUE);
        }
      }
    }
    return index;
  }

  @Override
  public DATA removeAt(final int position) {
    final DATA data = super.removeAt(position);
    // As remove: removing an item before the selection shifts it up.
    if (position >= 0 && position < selectedPosition) {
      selectedPosition--;
    }
    return data;
  }

  @Override
  public void clear() {
    // Reset before super.clear so the emptied list has no selection. setItems relies on this, so
    // insertAll sees -1 and shifts nothing.
    selectedPosition = -1;
    super.clear();
  }
}

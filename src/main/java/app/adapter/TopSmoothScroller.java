/*
 * Scrolls a RecyclerView smoothly to the position given at construction, ending with that item
 * aligned to the top of the list instead of the nearest edge.
 */
package app.adapter;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class TopSmoothScroller extends LinearSmoothScroller {

  /**
   * targetPosition is fixed at construction, and getVerticalSnapPreference() returns SNAP_TO_START for every instance.
   */
  public TopSmoothScroller(final Context context, final int targetPosition) {
    super(context);
    setTargetPosition(targetPosition);
  }

  @Override
  public int getVerticalSnapPreference() {
    return SNAP_TO_START;
  }
}

/*
 * Scroll listener that calls onLoadMore when scrolling stops with the last adapter item visible
 * and the latest scroll step moving down. The cast requires a LinearLayoutManager. Example: with
 * 20 items, last visible position 19 and a last dy of 5, it fires; a last dy of 0 or less does
 * not.
 */
package app.adapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ScrollTracker extends RecyclerView.OnScrollListener {

  public boolean scrollingDown = false;

  @Override
  public void onScrollStateChanged(final RecyclerView rv, final int newState) {
    final LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
      if (lm.findLastVisibleItemPosition() == lm.getItemCount() - 1 && scrollingDown) {
        onLoadMore();
      }
    }
  }

  @Override
  public void onScrolled(final RecyclerView rv, final int dx, final int dy) {
    scrollingDown = dy > 0;
  }

  protected abstract void onLoadMore();
}

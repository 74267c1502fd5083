package app.adapter;

import android.content.Context;

import c.q.b.o;

public class ItemLayoutManager extends o {

  /**
   * targetPosition is fixed at construction, and i() returns -1 for every instance.
   */
  public ItemLayoutManager(final Context context, final int targetPosition) {
    super(context);
    this.a_3 = targetPosition;
  }

  @Override
  public int i() {
    return -1;
  }
}

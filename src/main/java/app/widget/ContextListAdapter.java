/*
 * Base list adapter that keeps its items in an ArrayList and holds the context only weakly, so the
 * adapter does not keep it alive. Subclasses supply getView.
 */
package app.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ContextListAdapter<T> extends BaseAdapter {

    public WeakReference<Context> contextRef;
    public List<T> items;

    public ContextListAdapter(Context context) {
        contextRef = new WeakReference<Context>(context);
        items = new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // A position outside 0 to count-1 returns null instead of throwing. On an empty list every
        // position returns null.
        if (position < 0 || position > getCount() - 1) {
            return null;
        } else {
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable across list changes.
        return position;
    }

}

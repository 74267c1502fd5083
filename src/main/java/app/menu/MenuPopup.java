/*
 * A focusable PopupWindow holding a vertical RecyclerView inflated from menu_list; show places it
 * under an anchor, with pixel offsets taken from margins.
 */
package app.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

/**
 * A drop-down of menu rows (menu_list) below an anchor view. The caller sets the list's adapter
 * before show; a tap outside closes it.
 */
public class MenuPopup extends PopupWindow {
    public final RecyclerView list;

    public MenuPopup(Context context) {
        // The final true makes the window focusable, which is what lets a touch outside close it.
        super(LayoutInflater.from(context).inflate(R.layout.menu_list, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        list = getContentView().findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * margins are left, top, right and bottom in pixels: the popup keeps them from the anchor's
     * edges, so a right margin moves an END-aligned popup to the left.
     */
    public void show(View anchor, int gravity, int[] margins) {
        // The offsets are x = left minus right and y = top minus bottom; margins {0, 8, 16, 0}
        // give x of -16 and y of 8.
        showAsDropDown(anchor, margins[0] - margins[2], margins[1] - margins[3], gravity);
    }
}

/*
 * Bottom sheet that shows any RecyclerView adapter and passes its item events to a listener. With
 * dismissOnEvent set, the sheet closes before the event is passed on. It also drops the Dialog, so
 * the next show builds a new one and binds the adapter again.
 */
package app.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;

public class OptionsDialog extends BaseDialog implements ItemEventListener {
    public ItemEventListener listener;
    public boolean dismissOnEvent;
    public RecyclerView.Adapter adapter;

    public OptionsDialog(Activity activity) {
        super(activity);
        gravity = Gravity.BOTTOM;
        animationRes = R.style.OptionsAnimation;
    }

    @Override
    public void bindViews() {
        RecyclerView list = dialog.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter must be assigned before the first show, because it is bound only here.
        list.setAdapter(adapter);
    }

    @Override
    public void onItemEvent(int action, int index, Object data) {
        if (dismissOnEvent) {
            dismissDialog();
        }
        if (listener != null) {
            listener.onItemEvent(action, index, data);
        }
    }

    @Override
    public void onClick(View v) {
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared so show builds and binds a new dialog next time.
            dialog = null;
        }
    }
}

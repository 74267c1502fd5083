package app.floatwindow;

import android.content.Context;
import android.widget.FrameLayout;

import com.brivanix.kuaibao.gp.R;

/**
 * Overlay content with a single stop button that ends the projection and returns to the main
 * screen.
 */
public class FloatWindowView extends FrameLayout {
    public Listener listener;
    public Context context;

    public FloatWindowView(Context context) {
        super(context, null, 0);

        this.context = context;

        inflate(context, R.layout.view_float, this);

        findViewById(R.id.stop_float).setOnClickListener(new StopFloatClickListener(this));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Has no methods; only whether one is set matters to the stop button.
     */
    public interface Listener {

    }
}

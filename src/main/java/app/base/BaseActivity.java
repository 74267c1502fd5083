package app.base;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.brivanix.kuaibao.gp.R;

/**
 * Base of the app's screens. Every screen is a report host, so fragments and dialogs it shows can
 * hand it events; the default handleEvent ignores them.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener, ReportHostActivity {

    /**
     * The title bar's back view closes the screen. Subclasses handle their own views and pass the
     * rest here.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    public void handleEvent(int code, int arg, Object data) {
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isForeground() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }
}

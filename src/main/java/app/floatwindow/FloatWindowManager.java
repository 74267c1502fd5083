package app.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.brivanix.kuaibao.main.MainActivity;

import app.core.AppContext;

public class FloatWindowManager {

    public static FloatWindowManager instance;
    public FloatWindowView floatView;

    /**
     * Lazily created, process-wide instance.
     */
    public static FloatWindowManager getInstance() {
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) {
                    instance = new FloatWindowManager();
                }
            }
        }
        return instance;
    }

    public void dismissAndReturn() {
        // getParent() is non-null only while the view is attached, so removal is skipped for a
        // view that was never added or is already gone.
        if (floatView != null && floatView.getParent() != null) {
            WindowManager windowManager = (WindowManager) AppContext.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            try {
                windowManager.removeViewImmediate(floatView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // MainActivity is started even when no overlay was showing. NEW_TASK is required because
        // this starts from the application context.
        Intent i = new Intent(AppContext.context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AppContext.context.startActivity(i);
    }

    public void showFloatView() {
        // Returns early while a view is attached, so repeated calls never stack overlays.
        if (floatView != null && floatView.getParent() != null) return;

        floatView = new FloatWindowView(AppContext.context);
        floatView.setListener(new FloatWindowView.Listener() {
        });
        WindowManager windowManager = (WindowManager) AppContext.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        try {
            // If addView fails, for example without overlay permission, floatView stays set but
            // unattached, so the next call builds and tries again.
            windowManager.addView(floatView, floatViewParams());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private WindowManager.LayoutParams floatViewParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY. Older releases use the legacy system
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.format = PixelFormat.TRANSLUCENT;
        // Keys and touches outside the view pass through to whatever is underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        params.x = 0;
        // Pixel offset down from the top edge, while staying horizontally centred.
        params.y = 67;

        return params;
    }

}

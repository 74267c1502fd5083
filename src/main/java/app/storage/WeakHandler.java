/*
 * Android Handler base class that calls onTick for each message whose what equals 1 and ignores
 * other codes. It holds its target only through a WeakReference, so the handler alone does not
 * keep the target reachable.
 */
package app.storage;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                System.currentTimeMillis();
                onTick();
                break;

        }
    }

    public abstract void onTick();

    public final String logTag;

    public WeakHandler(T target, int delayMillis) {
        targetRef = new WeakReference<>(target);
        logTag = WeakHandler.class.getSimpleName();
    }

    public WeakReference<T> targetRef;
}

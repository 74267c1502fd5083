/*
 * Tracks RxJava disposables by fixed slot index, with every method synchronized on the queue so
 * put, cancel and clear can be called from different threads.
 */
package app.base;

import io.reactivex.disposables.Disposable;

/**
 * Numbered slots holding running work (requests, bus subscribers, waiting dialogs). Storing into a
 * slot disposes whatever the slot held before, so one slot never runs two things at once.
 */
public class TaskQueue {
    public final Disposable[] slots;

    public TaskQueue(int size) {
        slots = new Disposable[size];
    }

    /**
     * Keeps the disposable in the slot after disposing the previous occupant.
     */
    public synchronized void put(int index, Disposable disposable) {
        Disposable old = slots[index];
        slots[index] = disposable;
        // Storing the same disposable again keeps it alive; only a different previous occupant is
        // disposed. An index outside 0 to size-1 throws.
        if (old != null && old != disposable) {
            old.dispose();
        }
    }

    /**
     * Disposes the slot's occupant and frees the slot.
     */
    public synchronized void cancel(int index) {
        Disposable old = slots[index];
        slots[index] = null;
        if (old != null) {
            old.dispose();
        }
    }

    /**
     * Disposes every occupant and frees all slots.
     */
    public synchronized void clear() {
        for (int i = 0; i < slots.length; i++) {
            // cancel takes the same lock again, which Java allows, so clearing happens in one
            // locked pass.
            cancel(i);
        }
    }

    /**
     * True when the slot holds nothing or only something already disposed.
     */
    public synchronized boolean isIdle(int index) {
        Disposable d = slots[index];
        return d == null || d.isDisposed();
    }
}

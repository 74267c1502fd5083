/*
 * Checks that putting a task into an occupied TaskQueue slot disposes the task already there and
 * keeps the new one, so the slot stays busy.
 */
package app.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    @Test
    public void storingIntoASlotDisposesItsPreviousOccupant() {
        TaskQueue queue = new TaskQueue(2);
        Disposable first = Disposables.empty();
        Disposable second = Disposables.empty();
        queue.put(1, first);
        queue.put(1, second);
        assertTrue(first.isDisposed());
        assertFalse(second.isDisposed());
        // The slot counts as busy while its new occupant is still undisposed.
        assertFalse(queue.isIdle(1));
    }
}

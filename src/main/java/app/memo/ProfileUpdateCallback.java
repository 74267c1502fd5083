/*
 * Completes the member save started by MemoEditFragment and clears task slot 0. A returned child
 * is cached and its id is announced with bus event 310. The fragment is dismissed whether or not a
 * child came back.
 */
package app.memo;

import app.event.BusEvent;
import app.event.EventBus;
import app.media.cache.ContactRepository;
import app.model.ChildInfo;
import app.net.AuthObserver;
import app.util.AppHelper;

public class ProfileUpdateCallback extends AuthObserver{
    public final MemoEditFragment fragment;
    public ProfileUpdateCallback(MemoEditFragment fragment){
        this.fragment=fragment;
    }

    @Override
    public void onResult(final int code, final Object result) {
        // The reply code is not checked; only a null result skips caching and the event.
        final ChildInfo child = (ChildInfo) result;
        fragment.taskQueue.cancel(0);
        if(child!=null){
            ContactRepository.children.put(child.childId,child);
            AppHelper.updateMemo(child);
            final BusEvent event=new BusEvent(310,child.childId);
            EventBus.subject.onNext(event);
        }
        fragment.dismiss();
    }
}

/*
 * Receives the perm-notes fetch and hands the page's data list to the activity's adapter.
 */
package app.note;

import com.brivanix.kuaibao.moment.PermNoteActivity;

import app.model.PagedList;
import app.net.AuthObserver;

/**
 * Fills the perm-notes list with the fetched page of notes; a failed fetch leaves it empty.
 */
public class PermNoteObserver extends AuthObserver<PagedList> {
    public final PermNoteActivity activity;

    public PermNoteObserver(PermNoteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int code, PagedList page) {
        // A failure delivers null, so the adapter is not touched at all in that case.
        if (page != null) {
            activity.adapter.setItems(page.data);
        }
    }
}

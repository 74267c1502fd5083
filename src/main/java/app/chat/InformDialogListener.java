/*
 * Handles the two button events of a report dialog for one session, with the InformAdapter holding
 * the chosen reason. A report is written to shared preferences, handed to the fragment's
 * informedUids and set on the session, so the list and later reads agree. Any other event type is
 * ignored.
 */
package app.chat;

import android.content.Context;

import com.brivanix.kuaibao.gp.R;

import java.util.HashSet;
import java.util.Set;

import app.adapter.ItemEventListener;
import app.chat.model.Session;
import app.dialog.OptionsDialog;
import app.util2.AppUtils;

/**
 * The report dialog's buttons: OK (23) with a reason chosen keeps the session's uid in the
 * "informs" set of pref_app and marks it reported; Cancel (24) closes the dialog.
 */
public class InformDialogListener implements ItemEventListener {

    public final SessionListFragment fragment;
    public final OptionsDialog dialog;
    public final Session session;
    public final InformAdapter adapter;

    public InformDialogListener(SessionListFragment fragment, OptionsDialog dialog, Session session, InformAdapter adapter) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.session = session;
        this.adapter = adapter;
    }

    @Override
    public void onItemEvent(int type, int position, Object data) {
        // Position 0 does not count as a reason. With nothing chosen or the first row chosen, OK
        // does nothing and the dialog stays open.
        if (type == 23 && adapter.selectedPosition > 0) {
            Context context = dialog.activity;
            // The stored set is copied because SharedPreferences must not have its returned set
            // changed. A missing key starts from an empty set, and reporting a uid twice leaves
            // the set unchanged.
            Set<String> informs = new HashSet<>(context.getSharedPreferences("pref_app", Context.MODE_PRIVATE)
                    .getStringSet("informs", new HashSet<String>()));
            informs.add(session.uid);
            context.getSharedPreferences("pref_app", Context.MODE_PRIVATE).edit().putStringSet("informs", informs).apply();
            fragment.informedUids = informs;
            session.informed = true;
            AppUtils.showShortToast(R.string.informed);
            dialog.dismissDialog();
        } else if (type == 24) {
            dialog.dismissDialog();
        }
    }
}

/*
 * Handles the server reply to saving a lock-mode schedule. On code 0 it shows a success toast,
 * marks lock mode enabled for the profile's uid in the mode_enable table, and stores the lock
 * password under "lock_pin_parent_" plus the device id, where MemoEditFragment.lockPassword reads
 * it back. Other codes show a failure toast. In both cases task slot 1 is cleared.
 */
package app.memo;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.brivanix.kuaibao.gp.R;

import app.chat.storage.ChatDatabase;
import app.model.DeviceInfo;
import app.model.DeviceScheduleConfig;
import app.net.AuthObserver;
import app.util2.AppUtils;

public class LockModeCallback extends AuthObserver<Object> {
    public final DeviceInfo device;
    public final DeviceScheduleConfig lockConfig;
    public final MemoEditFragment fragment;
    public LockModeCallback(MemoEditFragment fragment,DeviceInfo device,DeviceScheduleConfig lockConfig) {
        super();
        this.fragment = fragment;
        this.device=device;
        this.lockConfig=lockConfig;
    }

    @Override
    public void onResult(final int code, final Object result) {
        if (code == 0) {
            AppUtils.showShortToast(R.string.config_success);
            final String parent=fragment.profile.uid;
            try {
                final SQLiteDatabase db = ChatDatabase.getInstance().getWritableDatabase();
                final ContentValues values = new ContentValues();
                values.put("lock_mode_enable", 1);
                values.put("cfg_type", 0);
                // Update first and insert only when no row matched, so an existing row for this
                // uid keeps its other columns.
                int updated = db.update("mode_enable", values, "uid=?", new String[]{parent});
                if (updated == 0) {
                    values.put("uid", parent);
                    db.insertWithOnConflict( "mode_enable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } catch (Exception e) {
            }
            // Saved after the database step, so the password is still stored when that step
            // throws.
            final String pref="lock_pin_parent_"+this.device.id;
            AppUtils.putStringPref(fragment.getContext(),"pref_app",pref, lockConfig.lockPassword);
        } else {
            AppUtils.showShortToast(R.string.config_failed);
        }
        fragment.taskQueue.cancel(1);
    }
}

/*
 * An item-event listener that opens PreviewSettingActivity at the index of the item that fired the
 * event, tagging the intent with skip_code 1000. The event code and extra are ignored.
 */
package app.settings.preview;

import android.content.Intent;

import com.brivanix.kuaibao.setting.LimitActivity;
import com.brivanix.kuaibao.setting.PreviewSettingActivity;

import app.adapter.ItemEventListener;
import app.core.AppContext;

public class PreviewLauncher implements ItemEventListener {

    public final LimitActivity activity;

    public PreviewLauncher(LimitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemEvent(int eventCode, int index, Object extra) {
        // The intent is built from the app-wide context but started from the stored activity.
        Intent intent = new Intent(AppContext.context, PreviewSettingActivity.class);
        intent.putExtra("extra_current_item", index);
        intent.putExtra("skip_code", 1000);
        activity.startActivity(intent);
    }
}

/*
 * Handles button events from device rows on the memo management screen. When the profile has an
 * online Android device, code 200 opens the remote screen view and 202 opens lock settings for the
 * clicked device. Otherwise a toast reports the member offline.
 */
package app.memo;

import com.brivanix.kuaibao.control.ui.LockSettingActivity;
import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.rtc.RtcViewActivity;
import com.brivanix.kuaibao.user.MemoManagementActivity;

import app.adapter.ItemEventListener;
import app.model.DeviceInfo;
import app.util.AppHelper;
import app.util2.AppUtils;

public class MemoItemClickListener implements ItemEventListener {
    public final MemoManagementActivity activity;
    public MemoItemClickListener(MemoManagementActivity activity){
        this.activity=activity;
    }

    @Override
    public void onItemEvent(int eventCode, int itemIndex, Object data) {
        if(data instanceof DeviceInfo){
            final DeviceInfo deviceInfo = (DeviceInfo) data;
            final String deviceId = deviceInfo.id;
            // The check covers any online Android device of the profile, not only the clicked one.
            // Other codes, such as 1, do nothing even when a device is online.
            final boolean androidDeviceOnline= AppHelper.hasOnlineAndroidDevice(activity.profile);
            if(androidDeviceOnline){
                if(eventCode== 200){
                    RtcViewActivity.start(activity,deviceId);
                }else if(eventCode== 202) {
                    LockSettingActivity.launch(activity, deviceId, deviceInfo.name);
                }
            }else {
                AppUtils.showShortToast(R.string.children_offline);
            }
        }
    }
}

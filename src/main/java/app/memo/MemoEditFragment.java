/*
 * Dialog fragment for filling in a member: name, age and, unless the member is an elder, whether
 * the user is the mother or father. The "uid" argument selects the profile. Confirming sends the
 * ChildInfo through ProfileUpdateCallback. Switching the mode on sends a 09:00-18:00 lock schedule
 * for the profile's Android device through LockModeCallback. Both requests are kept in taskQueue,
 * and each callback clears its own slot.
 */
package app.memo;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.user.RoleView;

import app.base.BaseDialogFragment;
import app.base.TaskQueue;
import app.media.cache.ContactRepository;
import app.model.ChildInfo;
import app.model.DeviceInfo;
import app.model.DeviceScheduleConfig;
import app.model.UserProfile;
import app.net.ApiClient;
import app.util.AppHelper;
import app.util2.AppUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.TimeZone;

public class MemoEditFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Shared with the callbacks, which cancel their slot when the reply arrives.
     */
    public TaskQueue taskQueue=new TaskQueue(3);
    public TextView nameTitle;
    public TextView ageTitle;
    public LinearLayout parentRoleLayout;
    public EditText ageEdit;
    public EditText nameEdit;
    public Switch modeSwitch;
    public RoleView motherRole;
    public RoleView fatherRole;
    public String uid;
    /**
     * Set on the first switch-on, so the lock schedule is sent at most once per fragment.
     */
    public boolean lockRequested=false;
    public ChildInfo childInfo;
    public UserProfile profile;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_add_memo,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment needs arguments holding "uid", since later steps use childInfo and profile
        // without a null check.
        if(getArguments()!=null){
            uid=getArguments().getString("uid");
            childInfo=new ChildInfo();
            childInfo.childId=uid;
            profile=ContactRepository.getProfile(uid);
            // Type 3 marks an elder. Type 0 starts a child with no parent role, until mother (2)
            // or father (1) is tapped.
            childInfo.type=profile.isElder()?3:0;
        }
        nameTitle = view.findViewById(R.id.name_edit_title);
        ageTitle = view.findViewById(R.id.age_edit_title);
        parentRoleLayout = view.findViewById(R.id.parent_role_edit);
        // Hiding the role row also keeps type 3 from being replaced, because tapping a role sets
        // the type to 1 or 2.
        if (childInfo.type ==3) {
            nameTitle.setText(R.string.older_role_title);
            ageTitle.setText(R.string.older_age_title);
            parentRoleLayout.setVisibility(View.GONE);
            view.findViewById(R.id.divider_age_role).setVisibility(View.GONE);
        } else {
            nameTitle.setText(R.string.child_name_title);
            ageTitle.setText(R.string.child_age_title);
            parentRoleLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider_age_role).setVisibility(View.VISIBLE);
        }
        ageEdit = view.findViewById(R.id.age_edit_text);
        nameEdit =  view.findViewById(R.id.name_edit_text);

        motherRole = view.findViewById(R.id.role_mother);
        motherRole.setAvatar(R.mipmap.role_mother);
        fatherRole =  view.findViewById(R.id.role_father);
        fatherRole.setAvatar(R.mipmap.role_father);
        fatherRole.setName(R.string.role_father);
        motherRole.setName(R.string.role_mother);
        motherRole.setOnClickListener(this);
        fatherRole.setOnClickListener(this);
        view.findViewById(R.id.sure_btn).setOnClickListener(this);
        modeSwitch=view.findViewById(R.id.sel_mode_action);
        modeSwitch.setOnClickListener(this);
    }

    /**
     * Returns the PIN stored for the device. When none is stored, it returns a new random 4-digit
     * PIN padded with leading zeros. Example: nextInt gives 42, the length is 2, two zeros are
     * added, and the result is "0042". A new PIN is not saved here; LockModeCallback stores it
     * once the server accepts the schedule.
     */
    public static String lockPassword(Context context, String deviceId) {
        String password = AppUtils.getStringPref(context, "pref_app", "lock_pin_parent_" + deviceId, "");
        if (TextUtils.isEmpty(password)) {
            SecureRandom random = new SecureRandom();
            // nextInt(10000) gives 0 to 9999, so the string has one to four digits before padding.
            password = "" + random.nextInt(10000);
            int length = password.length();
            if (length < 4) {
                for (int i = 1; i <= 4 - length; i++) {
                    password = "0" + password;
                }
            }
        }
        return password;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.role_mother: {
                motherRole.setSelStatus(true);
                fatherRole.setSelStatus(false);
                childInfo.type = 2;
            }
            break;
            case R.id.role_father: {
                fatherRole.setSelStatus(true);
                motherRole.setSelStatus(false);
                childInfo.type = 1;
            }
            break;
            case R.id.sure_btn: {
                childInfo.nick=nameEdit.getText().toString();
                // A non-numeric or empty age leaves the previous age unchanged.
                try {
                    childInfo.age=Integer.parseInt(ageEdit.getText().toString());
                } catch (Exception ignored) {
                }
                ProfileUpdateCallback callback=new ProfileUpdateCallback(this);
                ApiClient.applySchedulers(ApiClient.apiService.saveChild(childInfo)).subscribe(callback);
                // Slot 0 matches the cancel(0) in ProfileUpdateCallback.
                taskQueue.put(0,callback);
                modeSwitch.isChecked();
            }
            break;
            case R.id.sel_mode_action: {
                // Any click that is not the first switch-on, such as switching off, shows the
                // warning toast instead.
                if(modeSwitch.isChecked()&&!lockRequested){
                    lockRequested=true;
                    // Without a profile or an Android device for it, no request is sent.
                    final DeviceInfo device= profile!=null?AppHelper.findAndroidDevice(profile):null;
                    if(device!=null){
                        final DeviceScheduleConfig lockConfig=new DeviceScheduleConfig();
                        lockConfig.cfgType=0;
                        lockConfig.from=UserProfile.currentUid;
                        lockConfig.to=profile.uid;
                        lockConfig.deviceName=device.name;
                        // Whole hours from UTC: the raw offset in milliseconds divided by 3600000,
                        // so 28800000 becomes 8. Integer division truncates half-hour zones, so
                        // 19800000 becomes 5, and daylight saving is not included.
                        lockConfig.timeZone= TimeZone.getDefault().getRawOffset()/3600000;
                        ArrayList<String> periods=new ArrayList<>();
                        // A single period covering 09:00 to 18:00.
                        periods.add("0-09:00-18:00");
                        lockConfig.periods=periods;
                        // Reuses the PIN already stored for this device, or a new one that
                        // LockModeCallback saves on success.
                        lockConfig.lockPassword=lockPassword(getContext(), device.id);
                        LockModeCallback callback=new LockModeCallback(this,device,lockConfig);
                        ApiClient.applySchedulers(ApiClient.apiService.saveDeviceConfig(lockConfig)).subscribe(callback);
                        // Slot 1 matches the cancel(1) in LockModeCallback.
                        taskQueue.put(1,callback);
                    }
                    // Disabled even when the profile has no Android device, so the switch cannot be
                    // retried in this fragment.
                    modeSwitch.setEnabled(false);
                }
                else {
                    AppUtils.showShortToast(R.string.warn_for_end_lock_mode);
                }
            }
            break;
        }
    }
}

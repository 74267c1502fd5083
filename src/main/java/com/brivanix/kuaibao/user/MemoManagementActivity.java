package com.brivanix.kuaibao.user;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.base.TaskQueue;
import app.dialog.ConfirmDialog;
import app.media.cache.ContactRepository;
import app.memo.ChildListCallback;
import app.memo.DeviceInfoAdapter;
import app.memo.DialogCancelListener;
import app.memo.EndRelationCallback;
import app.memo.MemberSaveCallback;
import app.memo.MemoItemClickListener;
import app.model.ChildInfo;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util.AppHelper;

/**
 * One cared-for child or elder (extra user_id; group_id when opened from a group): the memo
 * (nickname and age) and the name on the member's profile, the member's devices with screen view
 * and lock, and the end of the care relation. Task slots: 0 end relation, 1 memo save, 2 memo
 * list, 3 profile save, 4 profile load.
 */
public class MemoManagementActivity extends BaseActivity {
    public final TaskQueue taskQueue = new TaskQueue(5);
    public String childId;
    public ChildInfo childInfo;
    public UserProfile profile;
    public boolean profileDirty;
    public Dialog progressDialog;
    public EditText nickEdit;
    public EditText ageEdit;
    public EditText nameEdit;
    public DeviceInfoAdapter deviceAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_management);
        childId = getIntent().getStringExtra("user_id");
        profile = ContactRepository.getProfile(childId);
        childInfo = ContactRepository.children.get(childId);
        if (childInfo == null) {
            childInfo = new ChildInfo();
            childInfo.childId = childId;
        }
        nickEdit = findViewById(R.id.name_edit_text);
        ageEdit = findViewById(R.id.age_edit_text);
        nameEdit = findViewById(R.id.profile_name_et);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceInfoAdapter(new MemoItemClickListener(this), false);
        list.setAdapter(deviceAdapter);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.end_relation).setOnClickListener(this);
        refreshUi();
        ChildListCallback callback = new ChildListCallback(this);
        ApiClient.applySchedulers(ApiClient.apiService.listChildren()).subscribe(callback);
        taskQueue.put(2, callback);
        // the member's profile with its devices as they are now
        taskQueue.put(4, ApiClient.applySchedulers(ApiClient.apiService.getVipInfo(childId, -1L)).subscribeWith(new AuthObserver<UserProfile>() {
            @Override
            public void onResult(int code, UserProfile user) {
                if (user != null) {
                    AppHelper.updateProfile(user);
                    profile = user;
                    refreshUi();
                }
            }
        }));
    }

    public void refreshUi() {
        ((TextView) findViewById(R.id.title)).setText(ContactRepository.getDisplayName(profile));
        nickEdit.setText(childInfo.nick);
        ageEdit.setText(childInfo.age > 0 ? String.valueOf(childInfo.age) : "");
        nameEdit.setText(profile.name);
        deviceAdapter.setItems(profile.devices);
    }

    /**
     * Save sends the memo and then, when the name was changed, the profile; the waiting dialog's
     * cancel drops the memo save.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.save) {
            childInfo.nick = nickEdit.getText().toString();
            try {
                childInfo.age = Integer.parseInt(ageEdit.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            String name = nameEdit.getText().toString();
            if (!name.equals(profile.name == null ? "" : profile.name)) {
                profile.name = name;
                profileDirty = true;
            }
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.layoutRes = R.layout.dialog_waiting;
            dialog.setMessage(R.string.wait_save);
            dialog.listener = new DialogCancelListener(this);
            progressDialog = dialog.show();
            MemberSaveCallback callback = new MemberSaveCallback(this);
            ApiClient.applySchedulers(ApiClient.apiService.saveChild(childInfo)).subscribe(callback);
            taskQueue.put(1, callback);
        } else if (id == R.id.end_relation) {
            EndRelationCallback callback = new EndRelationCallback(this);
            ApiClient.applySchedulers(ApiClient.apiService.endCareRelation(childId)).subscribe(callback);
            taskQueue.put(0, callback);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        taskQueue.clear();
    }
}

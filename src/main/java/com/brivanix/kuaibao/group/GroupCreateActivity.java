/*
 * Lets the user type a group name and send a create-group request for it to the server. After each
 * edit, the ok button is enabled only while the field holds text. Tapping ok sends the request,
 * with a CreateGroupRequest built from this activity and the name as the subscriber. The request
 * is kept in `requests` so that onDestroy can clear it.
 */
package com.brivanix.kuaibao.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.base.TaskQueue;
import app.client.core.group.CreateGroupRequest;
import app.model.GroupInfo;
import app.net.ApiClient;

import io.reactivex.Observable;

public class GroupCreateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the in-flight create request in slot 0.
     */
    public final TaskQueue requests = new TaskQueue(1);
    public EditText nameEditor;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        View okView = findViewById(R.id.ok);
        okView.setOnClickListener(this);

        nameEditor = findViewById(R.id.editor);
        nameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enabled state follows the text length: length 0 disables ok, and any longer text
                // enables it.
                okView.setEnabled(editable.length() > 0);
            }
        });

        ((TextView)findViewById(R.id.title)).setText(R.string.create_group);
        // Back clicks reach onClick below, which hands any id other than ok to the base class.
        findViewById(R.id.back).setOnClickListener(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending requests when the screen is torn down.
        requests.clear();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok) {
            // The name is used exactly as typed, without trimming.
            String name = nameEditor.getText().toString();
            GroupInfo groupInfo = new GroupInfo(name);
            Observable observable = ApiClient.applySchedulers(ApiClient.apiService.createGroup(groupInfo));
            CreateGroupRequest request = new CreateGroupRequest(this, name);
            // CreateGroupRequest gets the server's answer together with this activity and the
            // name.
            observable.subscribe(request);
            // Stored after subscribing so onDestroy's clear can reach it.
            requests.put(0, request);
        } else {
            super.onClick(v);
        }
    }
}

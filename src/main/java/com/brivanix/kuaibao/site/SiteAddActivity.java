/*
 * Final step of adding a site. It shows the site text of the Device passed as "data", lets the
 * user name it, and saves it through saveSite with SiteSaveCallback behind a waiting dialog. The
 * screen finishes at once when no Device arrives. The option button is enabled only while the name
 * field has text. The pending save sits in taskQueue slot 0 until onDestroy clears it.
 */
package com.brivanix.kuaibao.site;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.base.TaskQueue;
import app.site.SiteSaveCallback;
import app.dialog.WaitingDialog;
import app.model.Device;
import app.net.ApiClient;
import app.util2.AppUtils;

public class SiteAddActivity extends BaseActivity {
    public Device siteInfo;
    public EditText aliasEdit;
    public final TaskQueue taskQueue = new TaskQueue(1);

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.option) {
            // The trimmed name is written into siteInfo before the check, so a blank entry leaves
            // alias as an empty string.
            siteInfo.alias = aliasEdit.getText().toString().trim();
            if (siteInfo.alias.isEmpty()) {
                AppUtils.showShortToast(R.string.hint_site_alias);
                return;
            }
            WaitingDialog waitDialog = new WaitingDialog(this);
            waitDialog.layoutRes = R.layout.dialog_waiting;
            waitDialog.setMessage(R.string.wait_save);
            SiteSaveCallback saveCallback = new SiteSaveCallback(this);
            ApiClient.applySchedulers(ApiClient.apiService.saveSite(siteInfo)).subscribe(saveCallback);
            waitDialog.disposable = saveCallback;
            waitDialog.show();
            taskQueue.put(0, waitDialog);
        }
        else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        siteInfo = (Device)getIntent().getSerializableExtra("data");
        // A missing or non-Device extra ends the screen before any view is set up.
        if (siteInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_site_add);
        TextView siteEdit = findViewById(R.id.site);
        siteEdit.setText(siteInfo.site);

        findViewById(R.id.back).setOnClickListener(this);
        TextView option = findViewById(R.id.option);
        option.setText(R.string.comm_finish);
        option.setOnClickListener(this);
        // Sets the first state of the button from the incoming alias; the setText at the end of
        // onCreate runs the watcher again from the field's text.
        option.setEnabled(!TextUtils.isEmpty(siteInfo.alias));

        aliasEdit = findViewById(R.id.edit_name);
        aliasEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This checks the raw length, so text made only of spaces enables the button, and
                // onClick then rejects it after trimming.
                option.setEnabled(charSequence.length() != 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        aliasEdit.setText(siteInfo.alias);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        taskQueue.clear();
    }
}

/*
 * Opens the QR scanner and turns a scanned code into a care relation with the user it names.
 * onCreate starts QrCodeActivity with this activity's own intent under request 100 when the camera
 * may be used; otherwise it asks for permission. Host event 500 with arg 4006 retries once the
 * permission has been checked again. onActivityResult parses the scanned text. For type "care" or
 * "user" it calls joinUser, whose server response sets the result and finishes the screen. Every
 * other outcome finishes right away.
 */
package com.brivanix.kuaibao.group;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.qrcode.QrCodeActivity;

import app.base.BaseResultActivity;
import app.base.ReportHost;
import app.base.TaskQueue;
import app.media.cache.ContactRepository;
import app.media.cache.UserCache;
import app.event.BusEvent;
import app.event.EventBus;
import app.model.CareRelation;
import app.model.GroupMember;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util.AppHelper;
import app.util2.AppUtils;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

public class QRScanJoinActivity extends BaseResultActivity implements ReportHost {
    /**
     * Holds the in-flight addCare request in slot 0.
     */
    public final TaskQueue requests = new TaskQueue(1);


    @Override
    public void handleEvent(int event, int arg, Object data) {
        if (event == 500 && arg == 4006) {
            boolean authorized = AppHelper.hasCameraPermission(this);
            if (authorized) {
                // The scanner is reopened with this activity's own intent, after a fresh check by
                // AppHelper.hasCameraPermission.
                startActivityForResult(getIntent().setComponent(new ComponentName(this, QrCodeActivity.class)), 100);
            } else {
                // Without camera access nothing can be scanned, so the screen closes.
                finish();
            }
        }
    }


    /**
     * Sends an addCare request for userId and handles the reply. A null reply just finishes the
     * screen. A reply without care_id shows a message. A reply with care_id stores it and
     * broadcasts once the profile has loaded. Every non-null reply sets RESULT_OK and finishes.
     */
    public final void joinUser(final String userId) {
        Observable observable = ApiClient.applySchedulers(ApiClient.apiService.addCare(new CareRelation(userId, "")));
        AuthObserver observer = new AuthObserver() {
            @Override
            public void onResult(int code, Object data) {
                final CareRelation relation = (CareRelation) data;
                // Runs first on every reply, before any branch.
                QRScanJoinActivity.this.requests.cancel(0);
                if (relation != null) {
                    if (relation.care_id == null) {
                        // Code 15 picks tips_cared_exists, and any other code picks
                        // tips_cared_given. Both are formatted with the user's display name.
                        int msgId = (relation.code == 15) ? R.string.tips_cared_exists : R.string.tips_cared_given;
                        String title = QRScanJoinActivity.this.getString(msgId, ContactRepository.getDisplayName(userId));
                        AppUtils.showToast(title, Toast.LENGTH_LONG);
                    } else {
                        // The new care_id is saved under the "care_id" preference.
                        AppUtils.putStringPref(QRScanJoinActivity.this, "pref_app", "care_id", relation.care_id);
                        // Once the new member's profile has answered, the relation is broadcast
                        // twice: as event 2020, then as event 2010 with the user added to its
                        // group with role 9.
                        UserCache.loadProfile(userId, new Runnable() {
                            @Override
                            public void run() {
                                BusEvent event = new BusEvent(2020, relation);
                                EventBus.subject.onNext(event);
                                event = new BusEvent(2010, relation.group_id, new GroupMember(userId, 9));
                                EventBus.subject.onNext(event);
                            }
                        });
                    }
                    // Set for both the existing-relation case and the new-relation case.
                    QRScanJoinActivity.this.setResult(RESULT_OK);
                    QRScanJoinActivity.this.finish();
                } else {
                    QRScanJoinActivity.this.finish();
                }
            }
        };
        observable.subscribe(observer);
        requests.put(0, observer);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            // Stays false unless the scanner returned RESULT_OK with a non-empty "data" string.
            boolean valid = false;
            if (resultCode == RESULT_OK && data != null) {
                String result = data.getStringExtra("data");
                if (!TextUtils.isEmpty(result)) {
                    valid = true;
                    // Scanned text has the form kuaibao://<type>?key=value&key=value
                    Map<String, String> map = new HashMap<>();
                    if (result.startsWith("kuaibao://")) {
                        result = result.substring("kuaibao://".length());
                        int pos = result.indexOf('?');
                        if (pos != -1) {
                            map.put("type", result.substring(0, pos));
                            result = result.substring(pos + 1);
                            String[] values = result.split("&");
                            for (String item : values) {
                                String[] keyValue = item.split("=");
                                // Pairs that do not split into exactly two parts are dropped:
                                // "flag" gives 1 part and "a=b=c" gives 3.
                                if (keyValue.length == 2) {
                                    map.put(keyValue[0], keyValue[1]);
                                }
                            }
                        }
                    }
                    String type = map.get("type");
                    String userId;
                    // "care" and "user" codes are handled the same way.
                    if ("care".equals(type)) {
                        userId = map.get("userId");
                        joinUser(userId);
                    } else if ("user".equals(type)) {
                        userId = map.get("userId");
                        joinUser(userId);
                    } else {
                        valid = false;
                    }
                }
            }
            // Invalid scans close the screen here. Valid ones stay open until joinUser's reply
            // finishes them.
            if (!valid) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean hasPermission;
        // Below API 23 (M), camera permission is granted at install, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hasPermission = true;
        } else {
            hasPermission = (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        }
        if (hasPermission) {
            startActivityForResult(getIntent().setComponent(new ComponentName(this, QrCodeActivity.class)), 100);
        } else {
            // The scanner is not opened here. The request goes through AppHelper instead.
            AppHelper.requestCameraPermission(this);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears any addCare request still pending when the screen is torn down.
        requests.clear();
    }
}

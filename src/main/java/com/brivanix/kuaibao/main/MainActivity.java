/*
 * Hosts the main screen: a row of tab views over one container where page fragments are shown or
 * hidden by selectPage, with the open page kept across recreation under "page_index". Events
 * arriving in handleEvent drive the location flow: a location grant launches
 * LocationCheckActivity, opens the map when an earlier tap on it was refused, and resumes a
 * deferred permission prompt. The handler schedules that prompt 30 seconds after a fresh start and
 * shows the child-offline dialog; the prompt runs checkChildPermission and then
 * checkOtherPermissions, guarded by the pendingPermissionCheck and pendingPermissionPrompt flags.
 * onResume sends a daily report and a one-time location event, and the badges read unread counts
 * from the chat database.
 */
package com.brivanix.kuaibao.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.model.UserProfile;
import app.base.BaseFragment;
import app.base.ReportHost;
import app.base.TaskQueue;
import app.chat.ChatFragment;
import app.chat.storage.ChatDatabase;
import app.media.cache.ContactRepository;
import app.media.cache.UserCache;
import app.dialog.ConfirmDialog;
import app.event.BusEvent;
import app.event.EventBus;
import app.util2.AppUtils;
import app.home.HomeFragment;
import app.base.BaseActivity;
import app.localfile.queue.TaskMessage;
import app.localfile.queue.MessageQueue;
import app.storage.StorageManager;
import app.map.ui.MapFragment;
import app.client.core.mine.MineFragment;
import app.net.ApiClient;
import app.main.MainActivityEventListener;
import app.permission.PermissionListDialog;
import app.permission.PermissionOptionDialog;
import app.core.AppContext;
import app.core.Logger;
import app.statusbar.StatusBarUtil;
import app.update.UpdateCallback;
import app.update.UpgradeManager;
import app.security.AppSettings;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.locate.LocationCheckActivity;
import com.google.android.gms.location.LocationRequest;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;

import app.util.AppHelper;

public class MainActivity extends BaseActivity implements ReportHost {

    /**
     * Fragment tags, indexed like tabViews and pageFragments; onCreate looks fragments up by them
     * to reuse those the FragmentManager restored.
     */
    public static final String[] PAGE_TAGS = {"main:first", "main:map", "main:msg", "main:mine",
            "main:comt"};
    /**
     * Filled in onCreate in the order first, map, message, mine, community, matching PAGE_TAGS.
     */
    public TextView[] tabViews;
    public TextView firstIndicator;
    public TextView noticeIndicator;
    public final BaseFragment[] pageFragments = new BaseFragment[PAGE_TAGS.length];
    /**
     * Index of the visible page, used as the key into tabViews, pageFragments and PAGE_TAGS.
     */
    public int pageIndex;
    public io.reactivex.disposables.Disposable disposable;
    public UpgradeManager upgradeManager;
    public IWXAPI wxApi;
    /**
     * Set when a location request was refused or event 503 arrives; a later grant (event 500 with
     * 4004) then switches to the map and clears it.
     */
    public boolean locationPermissionDenied;
    /**
     * Makes the 2060 location event fire at most once per activity instance.
     */
    public boolean locationReported;

    /**
     * True from a fresh start until checkOtherPermissions runs.
     */
    public boolean pendingPermissionCheck;
    /**
     * Set when the delayed prompt could not be shown; onResume and the location grant retry it.
     */
    public boolean pendingPermissionPrompt;
    public boolean accountConflictShown;
    /**
     * Message 1 is the delayed permission prompt; message 2 shows the child-offline dialog.
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // In the background or while location is refused the prompt is deferred
                    // instead of shown.
                    if (isForeground() && !locationPermissionDenied) {
                        checkChildPermission();
                    } else {
                        pendingPermissionPrompt = true;
                    }
                    return true;
                case 2:
                    ConfirmDialog dialog = new ConfirmDialog(MainActivity.this);
                    dialog.layoutRes = R.layout.dialog_note4;
                    dialog.titleRes = R.string.child_offline;
                    dialog.setMessage(R.string.child_offline_prompt);
                    dialog.show();
                    return true;
                default:
                    break;
            }
            return true;
        }
    });
    public BroadcastReceiver wxRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-registers the app id with the IWXAPI instance whenever the refresh broadcast
            // arrives.
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
    };

    public final void selectPage(int newIndex) {
        // Reselecting the open page does nothing and indexes at or past the fragment array are
        // ignored; tab selection is swapped before the transaction, and pageIndex moves only after
        // the commit returns without throwing.
        if (pageIndex == newIndex || newIndex >= pageFragments.length) {
            return;
        }
        tabViews[pageIndex].setSelected(false);
        tabViews[newIndex].setSelected(true);
        try {
            FragmentManager fm = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction trans = fm.beginTransaction();
            trans.hide(pageFragments[pageIndex]);
            // A page is added to the container the first time and only shown afterwards, so a
            // hidden fragment keeps its state.
            if (pageFragments[newIndex].isAdded()) {
                trans.show(pageFragments[newIndex]);
            } else {
                trans.add(R.id.fragments, pageFragments[newIndex], PAGE_TAGS[newIndex]);
            }
            trans.commit();
            // Page 3 has its own status bar colour: leaving it (3 to 0) restores color_window,
            // entering it (0 to 3) sets textMain1, and moving between other pages (0 to 1) leaves
            // it untouched.
            if (pageIndex == 3) {
                StatusBarUtil.setColor(MainActivity.this, ContextCompat.getColor(MainActivity.this, R.color.color_window));
            } else if (newIndex == 3) {
                StatusBarUtil.setColor(MainActivity.this, ContextCompat.getColor(MainActivity.this, R.color.textMain1));
            }
            pageIndex = newIndex;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleEvent(int type, int param, Object value) {
        switch (type) {
            case 120:
                selectPage(3);
                break;
            case 503:
                locationPermissionDenied = true;
                break;

            case 500:
                // Only param 4004 acts; other 500 params are ignored.
                if (param == 4004) {
                    if (AppHelper.hasLocationPermission(this)) {
                        // The granted permission is followed by a check of the device's location
                        // settings, which offers to turn them on.
                        startActivityForResult(new Intent(this, LocationCheckActivity.class).putExtra("data",
                                LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)), 8);
                        // An earlier refused map tap means the map was wanted, so it opens now;
                        // otherwise the current page handles the grant itself.
                        if (locationPermissionDenied) {
                            selectPage(1);
                        } else {
                            pageFragments[pageIndex].handleEvent(type, param, value);
                        }
                    }
                    if (pendingPermissionPrompt) {
                        checkChildPermission();
                    }
                    // Cleared whether or not the permission was granted.
                    locationPermissionDenied = false;
                }
                break;
            case 501:
                if (pendingPermissionCheck) {
                    checkOtherPermissions();
                }
                break;
            case 605:
                // Removing first keeps at most one dialog message queued when 605 repeats before
                // the handler runs.
                handler.removeMessages(2);
                handler.sendEmptyMessage(2);
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // The page gets back first; when it does not consume it, the task moves to the background
        // instead of the activity finishing.
        if (!pageFragments[pageIndex].onBackPressed()) {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.tab_map) {
            // The map opens only when requestLocationPermissions returns true; otherwise the flag
            // lets the later grant event open it.
            if (AppHelper.requestLocationPermissions(this, R.layout.dialog_location_permission)) {
                selectPage(1);
            } else {
                locationPermissionDenied = true;
            }
        } else if (vid == R.id.tab_message) {
            selectPage(2);
        } else if (vid == R.id.tab_first) {
            selectPage(0);
        } else if (vid == R.id.tab_mine) {
            selectPage(3);
        } else if (vid == R.id.tab_community) {
            selectPage(4);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            // Restores the page shown before recreation; a fresh start stays on 0.
            pageIndex = savedInstanceState.getInt("page_index", 0);
        }

        tabViews = new TextView[]{
                findViewById(R.id.tab_first),
                findViewById(R.id.tab_map),
                findViewById(R.id.tab_message),
                findViewById(R.id.tab_mine),
                findViewById(R.id.tab_community),
        };
        for (TextView tab : tabViews) {
            tab.setOnClickListener(this);
        }
        noticeIndicator = findViewById(R.id.notice_indicator);
        firstIndicator = findViewById(R.id.first_indicator);

        FragmentManager fm = getSupportFragmentManager();
        Fragment f;
        // After recreation the FragmentManager has already re-added fragments under their tags;
        // reusing them avoids adding a second copy to the container.
        f = fm.findFragmentByTag(PAGE_TAGS[1]);
        if (f instanceof MapFragment) {
            pageFragments[1] = (BaseFragment) f;
        } else {
            pageFragments[1] = new MapFragment();
        }
        f = fm.findFragmentByTag(PAGE_TAGS[2]);
        if (f instanceof ChatFragment) {
            pageFragments[2] = (BaseFragment) f;
        } else {
            pageFragments[2] = new ChatFragment();
        }
        f = fm.findFragmentByTag(PAGE_TAGS[0]);
        if (f instanceof HomeFragment) {
            pageFragments[0] = (BaseFragment) f;
        } else {
            pageFragments[0] = new HomeFragment();
        }
        f = fm.findFragmentByTag(PAGE_TAGS[3]);
        if (f instanceof MineFragment) {
            pageFragments[3] = (BaseFragment) f;
        } else {
            pageFragments[3] = new MineFragment();
        }

        androidx.fragment.app.FragmentTransaction trans = fm.beginTransaction();
        // Only the current page is attached now; other pages are added on their first selection.
        if (pageFragments[pageIndex].isAdded()) {
            trans.show(pageFragments[pageIndex]);
        } else {
            trans.add(R.id.fragments, pageFragments[pageIndex], PAGE_TAGS[pageIndex]);
        }
        trans.commit();
        tabViews[pageIndex].setSelected(true);
        updateMessageBadge();
        updateCourseBadge();
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        // Kept as a Disposable so onDestroy can dispose it.
        disposable = new MainActivityEventListener(this, true);
        UserCache.loadContacts();
        upgradeManager = new UpgradeManager();

        wxApi = WXAPIFactory.createWXAPI(AppContext.instance.context, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        registerReceiver(wxRefreshReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Only a fresh start schedules the permission prompt, 30 * 1000 = 30000 ms later; a
        // recreated activity skips it.
        if (savedInstanceState == null) {
            pendingPermissionCheck = true;
            handler.sendEmptyMessageDelayed(1, 30 * 1000);
        }

        if (AppSettings.huaweiChannel) {
            SharedPreferences preferences = getSharedPreferences("pref_app", MODE_PRIVATE);
            // The key is read and written as "manaul_tips"; the flag is written right after the
            // toast, so it shows once.
            if (!preferences.getBoolean("manaul_tips", false)) {
                AppUtils.showShortToast(R.string.tips_manual);
                AppUtils.putBoolPref(this, "pref_app", "manaul_tips", true);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        // Stop the shared storage manager and release its receiver.
        synchronized (StorageManager.class) {
            StorageManager manager = StorageManager.instance;
            if (manager != null) {
                MessageQueue queue = manager.taskDispatcher;
                TaskMessage message = TaskMessage.obtain();
                message.what = 1;
                queue.sendMessageDelayed(message, 0L);
                try {
                    // Unregistering a receiver that is not registered throws, so that failure is
                    // ignored.
                    manager.context.unregisterReceiver(manager.storageReceiver);
                } catch (Exception ignored) {
                }
            }
            // The singleton is cleared inside the same lock as the stop, even when it was already
            // null.
            StorageManager.instance = null;
        }
        upgradeManager.taskQueue.clear();
        unregisterReceiver(wxRefreshReceiver);
        // Drops pending prompt and dialog messages so they never run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With an empty currentUid the activity restarts through SplashActivity. Otherwise only
        // a "page" extra of 1 acts, opening the map; other values are ignored.
        if (TextUtils.isEmpty(UserProfile.currentUid)) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            int page = intent.getIntExtra("page", -1);
            if (page == 1) {
                selectPage(1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UpgradeManager reporter = upgradeManager;
        long currentTimeMillis = System.currentTimeMillis();
        // The report is sent only when isIdle(0) holds, slot 0 being where its callback is stored
        // below.
        if (reporter.taskQueue.isIdle(0)) {
            long lastReportTime = reporter.lastCheckTime;
            // Report at most once a day.
            if (lastReportTime == 0L || lastReportTime + DateUtils.DAY_IN_MILLIS <= currentTimeMillis) {
                // With lastCheckTime at 08:00, a resume at 07:59 the next day skips the report and
                // one at 08:00 or later sends it; 0 means no check yet.
                TaskQueue taskQueue = reporter.taskQueue;
                Observable observable = ApiClient.schedule(ApiClient.service.dailyReport());
                UpdateCallback callback = new UpdateCallback(reporter);
                observable.subscribe(callback);
                taskQueue.put(0, callback);
            }
        }
        // Retries a prompt that the delayed message had to defer.
        if (pendingPermissionPrompt) {
            checkChildPermission();
        }

        // Posts event 2060 with TRUE the first time a resume finds location permission granted.
        if (!locationReported && AppHelper.hasLocationPermission(this)) {
            locationReported = true;
            BusEvent busEvent = new BusEvent(2060, Boolean.TRUE);
            EventBus.instance.post(busEvent);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page_index", pageIndex);
    }

    public final void setBadgeCount(TextView view, int count) {
        // Counts above 99 show "99+" at text size 6, others the layout's 10. Zero or negative
        // hides the badge.
        if (count > 0) {
            view.setVisibility(View.VISIBLE);
            // For 150 the badge reads "99+"; for 42 it reads "42".
            if (count > 99) {
                view.setTextSize(6);
                view.setText("99+");
            } else {
                view.setTextSize(10);
                view.setText(String.valueOf(count));
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public final void updateMessageBadge() {
        // Sums the unread column over every row of unreadmessage, so rows of 3 and 5 give 8; a
        // negative total shows as 0, and if the query throws the sum reached so far is used.
        int count = 0;
        try {
            SQLiteDatabase db = ChatDatabase.getInstance()
                    .getReadableDatabase();
            Cursor c = db.query("unreadmessage", new String[]{"unread"},
                    null, null, null, null, null);
            while (c.moveToNext()) {
                count += c.getInt(c.getColumnIndex("unread"));
            }
            c.close();
            if (count < 0) {
                count = 0;
            }
        } catch (Exception ignored) {
        }
        setBadgeCount(noticeIndicator, count);
    }

    public final void updateCourseBadge() {
        int count = 0;
        try {
            SQLiteDatabase db = ChatDatabase.getInstance()
                    .getReadableDatabase();
            Cursor c = db.query("course_report_unread", new String[]{"rid", "uid"},
                    null, null, null, null, null);
            // The badge shows the number of rows, not a column sum; a null cursor leaves it at 0.
            if (c != null) {
                count = c.getCount();
                c.close();
            }
        } catch (Exception ignored) {
        }
        // With no members loaded the badge is left as it was.
        if (ContactRepository.members.size() > 0) {
            setBadgeCount(firstIndicator, count);
        }
    }

    public final void checkOtherPermissions() {
        // accept is true when any listed permission is missing. Usage access counts only once
        // takenList has entries: with an empty list and no usage access, the other four decide
        // alone.
        boolean accept = !(AppHelper.hasOverlayPermission(this)
                && AppHelper.isIgnoringBatteryOptimizations(this)
                && (ContactRepository.takenList.isEmpty()
                || AppHelper.hasUsageStatsPermission(this))
                && AppHelper.hasLocationPermission(this)
                && AppHelper.hasNotificationPermission(this));
        if (accept) {

            new PermissionListDialog().show(getSupportFragmentManager(), "other_perm");
        }
        // Cleared whether or not the dialog appeared, so event 501 and the child path skip this
        // check afterwards.
        pendingPermissionCheck = false;
    }

    public final void checkChildPermission() {
        // A child member needs accessibility and device admin (the dialog itself offers usage
        // access and the floating window). Any other member goes straight to the general check,
        // even when none is pending.
        boolean isChild = ContactRepository.getProfile(UserProfile.currentUid).isChild();
        if (isChild) {
            // The taken list is joined only when logging is enabled, so the string is not built
            // otherwise.
            if (Logger.isEnabled()) {
                StringBuilder builder = new StringBuilder();
                for (String name : ContactRepository.takenList) {
                    builder.append(name).append(";");
                }
                Logger.info("MainActivity", "showPermission taken list=" + builder.toString());
            }
            boolean accept =
                    !(AppHelper.hasAccessibilityPermission(this)
                    && AppHelper.hasDeviceAdminPermission(this));
            if (accept) {
                FragmentManager fm = getSupportFragmentManager();
                final Fragment taken = fm.findFragmentByTag("child_perm");
                // The tag lookup keeps a second child dialog from stacking on one already shown.
                if (taken == null) {
                    new PermissionOptionDialog().show(fm, "child_perm");
                }
            } else {
                if (pendingPermissionCheck) {
                    checkOtherPermissions();
                }
            }

            // Cleared in both branches, so a prompt that was shown or skipped is not retried on
            // the next resume.
            pendingPermissionPrompt = false;
        } else {
            checkOtherPermissions();
            pendingPermissionPrompt = false;
        }
    }
}

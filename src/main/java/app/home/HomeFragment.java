/*
 * Drives the home tab screen: header buttons, a banner of setup prompts, a four-column grid of
 * report shortcuts, and one dashboard card chosen by whether the current profile is a parent.
 * onViewCreated wires the views and puts async work in the slotted dispatcher: the bus subscriber
 * in slot 0, a removeCare request in slot 1 while it runs, and the default lock request in slot 2.
 * Bus events go to whichever card exists, and membership events re-run
 * updateNoMemberLayoutVisibility. onResume rebuilds the banner pages from permission and
 * preference checks, and onDestroyView drops the cards and clears the dispatcher.
 */
package app.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentManager;

import com.brivanix.kuaibao.calendar.add.AddCalendarActivity;
import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.group.QRScanJoinActivity;
import com.brivanix.kuaibao.invite.UserQRCodeActivity;
import com.brivanix.kuaibao.note.SNoticeActivity;
import com.brivanix.kuaibao.permit.PermListActivity;
import com.brivanix.kuaibao.view.banner.Banner;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.badge.BadgeManager;
import app.media.cache.ContactRepository;
import app.chat.model.Message2;
import app.chat.model.Session;
import app.util.AppHelper;
import app.util2.AppUtils;
import app.dashboard.AbstractDashboardFragment;
import app.dashboard.DashboardFragment;
import app.dashboard.HomeDashboardFragment;
import app.debug.DebugClickListener;
import app.core.Logger;
import app.dialog.ConfirmDialog;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.base.BaseFragment;
import app.base.TaskQueue;
import app.calendar.CalendarHelper;
import app.memo.MemoEditFragment;
import app.model.CalendarEvent;
import app.model.CareRelation;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.LockState;
import app.model.PlaceRecord;
import app.model.Post;
import app.model.AppUsageRecord;
import app.model.UserProfile;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.menu.MenuItemListener;
import app.menu.MenuPopup;
import app.popup.PopupMenuAdapter;
import app.popup.PopupMenuItem;
import app.view.banner.BannerIndicator;
import app.view.banner.BannerPage;

import java.util.ArrayList;
import java.util.List;

/**
 * DefaultLockCallback reads the public dispatcher field to free slot 2. VipMenuClickListener holds
 * this fragment to start activities from it.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Three numbered slots: 0 holds the event subscriber, 1 the pending removeCare observer and 2
     * the default lock request. onDestroyView calls clear on it.
     */
    public final TaskQueue dispatcher = new TaskQueue(3);

    /**
     * Banner fields are assigned in onViewCreated and filled with pages in onResume, which runs
     * after the view exists.
     */
    public Banner banner;
    public BannerIndicator bannerIndicator;
    /**
     * Holds ImageItem pages whose labels the click listener set in onViewCreated matches.
     */
    public ImageAdapter bannerAdapter;
    /**
     * Result of the last CalendarHelper.hasPermission check, refreshed on each 900, 901 or 902
     * event before the system calendar is touched.
     */
    public boolean hasPermission;
    /**
     * Uid from a 2020 join event that arrived while the fragment was not resumed. onResume shows
     * the join dialog for it, and showJoinSuccess resets it to null.
     */
    public String pendingJoinUid;

    /**
     * Shown when the profile has no members of its kind; updateNoMemberLayoutVisibility toggles
     * it.
     */
    public LinearLayout noMemberLayout;
    public RecyclerView functionList;
    public FunctionAdapter functionAdapter;
    /**
     * onViewCreated creates only one of the two cards, depending on isParent, and the other stays
     * null. For that reason every event handler null-checks both, and onDestroyView nulls both.
     */
    public AbstractDashboardFragment memberCardFragment;
    public AbstractDashboardFragment nonMemberCardFragment;

    /**
     * Forwards a chat message to the cards only when gid equals the id of ContactRepository's
     * current group. A null msg or another gid returns with no update. Callers strip the session
     * key's leading 'g' first, so "g42" arrives as "42".
     */
    public static void notifyIMMessage(HomeFragment that, String gid, Message2 msg) {
        if (msg == null) {
            return;
        }
        // The current group is read at each call, so a change of group takes effect on the next
        // message.
        GroupInfo group = ContactRepository.getCurrentGroup();
        if (Logger.isEnabled()) Log.d("HomeFragment", "notifyIMMessage group=" + group.id);
        if (!group.id.equals(gid)) {
            return;
        }
        if (that.memberCardFragment != null) {
            that.memberCardFragment.updateMessage(msg);
        }
        if (that.nonMemberCardFragment != null) {
            that.nonMemberCardFragment.updateMessage(msg);
        }
    }

    @Override
    public void handleEvent(int code, int result, Object data) {
        // Every result with code 500 is handled here and never passed to super. Only result 4004
        // does anything, and the report opens only when AppHelper.hasLocationPermission allows it.
        if (code == 500) {
            if (result == 4004) {
                if (AppHelper.hasLocationPermission(getContext())) {
                    ReportLauncher.launchReport(2, getActivity());
                }
            }
        } else {
            super.handleEvent(code, result, data);
        }
    }

    /**
     * Parents get the scanner screen to add someone, and every other profile gets the page showing
     * its own QR code. The title extra carries the string resource id, not the text. It is used by
     * both header add buttons and by the no-member dialog.
     */
    public final void openMemberQrPage() {
        final UserProfile profile = ContactRepository.getProfile(UserProfile.currentUid);
        if (profile.isParent()) {
            startActivity(new Intent(getContext(), QRScanJoinActivity.class).putExtra("title", R.string.add_member));
        } else {
            startActivity(new Intent(getContext(), UserQRCodeActivity.class));
        }
    }

    /**
     * Hides the layout when a parent owns at least one member, or when a child or elder has joined
     * at least one. Every other case shows it, including a profile of none of these three types.
     * Visibility is set only when it differs from the current value.
     */
    public final void updateNoMemberLayoutVisibility() {
        final UserProfile profile = ContactRepository.getProfile(UserProfile.currentUid);
        if (profile.isParent() && ContactRepository.ownedMembers.size() > 0
                || (profile.isChild() || profile.isElder()) && ContactRepository.joinedMembers.size() > 0) {
            if (noMemberLayout.getVisibility() != View.GONE) {
                noMemberLayout.setVisibility(View.GONE);
            }
        } else {
            if (noMemberLayout.getVisibility() != View.VISIBLE) {
                noMemberLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the views registered with this fragment as click listener. add and right_image both
     * open the QR page, vip opens a popup menu, and notice opens the notice screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add
                || v.getId() == R.id.right_image) {
            openMemberQrPage();
        } else if (v.getId() == R.id.vip) {
            final UserProfile profile = ContactRepository.getProfile(UserProfile.currentUid);
            // Non-VIP profiles keep comment null, so the VIP center row gets no status note.
            CharSequence comment = null;
            if (profile.isVip()) {
                // Compares the stored expiry in milliseconds with the clock. An expiry one second
                // in the past gives the expired label; a future one gives the valid_period text
                // with the formatted date.
                boolean expired = profile.vipExpireTime < System.currentTimeMillis();
                if (expired) {
                    SpannableStringBuilder comment2 = new SpannableStringBuilder(getString(R.string.expired));
                    // The textMain2 color spans the whole label, from 0 to its length.
                    comment2.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.textMain2)), 0, comment2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    comment = comment2;
                } else {
                    String expire = AppUtils.formatDate(profile.vipExpireTime);
                    comment = getString(R.string.valid_period, expire);
                }
            }
            // Two rows whose title resource ids VipMenuClickListener matches to choose the screen
            // to open.
            PopupMenuItem[] items = new PopupMenuItem[]{
                    new PopupMenuItem(R.string.vip_center, comment),
                    new PopupMenuItem(R.string.vip_invite, getString(R.string.vip_days)),
            };
            VipMenuClickListener listener = new VipMenuClickListener(this);
            // MenuItemListener receives both the popup and the VIP listener. The popup is shown
            // from v, aligned to its end edge with all four offsets zero.
            MenuPopup popup = new MenuPopup(v.getContext());
            BaseListAdapter adapter = new PopupMenuAdapter(new MenuItemListener(popup, listener));
            // Appends the rows after any existing items; the adapter is new, so they start at
            // position 0.
            adapter.insertArray(adapter.items.size(), items);
            popup.list.setAdapter(adapter);
            popup.show(v, Gravity.END, new int[]{0, 0, 0, 0});
        } else if (v.getId() == R.id.notice) {
            startActivity(new Intent(getContext(), SNoticeActivity.class));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Nulls both cards, so bus events that still reach the subscriber skip them. It then clears
     * the dispatcher slots that hold the subscriber and any pending requests.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        memberCardFragment = null;
        nonMemberCardFragment = null;
        dispatcher.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Raises the no-member layout to the top of its parent's drawing order on each resume.
        noMemberLayout.bringToFront();
        // A join reported while paused is shown now. showJoinSuccess resets the field, so the
        // dialog appears once.
        if (pendingJoinUid != null) {
            showJoinSuccess(pendingJoinUid);
        }
        // Each page's label is the key the banner click listener matches; the image depends on
        // AppHelper.isEnglishLocale.
        ImageItem perm = new ImageItem("perm_setting", AppHelper.isEnglishLocale() ? R.mipmap.banner_permission_en : R.mipmap.banner_permission_zh);
        ImageItem calendar = new ImageItem("cal_setting", AppHelper.isEnglishLocale() ? R.mipmap.add_cal_banner_en : R.mipmap.add_cal_banner_zh);
        final ArrayList<Object> pages = new ArrayList<>();
        final Context context = getContext();
        boolean allow;
        // Below API 23 the permission banner is never shown. From 23 on, every check must pass.
        // Type two profiles need two more checks, and when AppHelper.hasAutoStartManager() holds, the auto_boot
        // preference must also be true.
        if (Build.VERSION.SDK_INT < 23) {
            allow = true;
        } else {
            allow = AppHelper.hasLocationPermission(context) && AppHelper.hasBackgroundLocationPermission(context) && AppHelper.hasNotificationPermission(context) && AppHelper.isIgnoringBatteryOptimizations(context)
                    && AppHelper.hasStoragePermission(context) && AppHelper.hasCalendarPermission(context) && AppHelper.hasCameraPermission(context);
            if (allow) {
                UserProfile profile = ContactRepository.getProfile(UserProfile.currentUid);
                if (profile.isChild()) {
                    allow = AppHelper.hasUsageStatsPermission(context) && AppHelper.hasOverlayPermission(context);
                }
                if (allow) {
                    if (AppHelper.hasAutoStartManager()) {
                        SharedPreferences sp = context.getSharedPreferences("pref_app", 0);
                        allow = sp.getBoolean("auto_boot", false);
                    }
                }
            }
        }
        // Pages are added in order, so the permission banner comes first. A child lacking overlay
        // permission, with no self_study_set flag, gets two pages and autoplay.
        if (!allow) {
            pages.add(perm);
        }

        if (!AppUtils.getBoolPref(getActivity(), "pref_app", "self_study_set", false)) {
            pages.add(calendar);
        }
        // Zero pages hides the banner; one or more rebuilds it.
        final int count = pages.size();
        if (count > 0) {
            // A banner hidden on an earlier resume shows again when pages return.
            banner.setVisibility(View.VISIBLE);
            // Clearing before inserting replaces the last resume's pages instead of appending
            // duplicates.
            bannerAdapter.clear();
            bannerAdapter.insertAll(0, pages);
            // Each page stays for 4000 ms before the banner advances.
            banner.intervalMillis = 4000L;
            // Replace the banner's current page view with the indicator
            BannerPage page = bannerIndicator;
            BannerPage current = banner.page;
            // Removing the current view first stops repeated resumes from stacking views. From the
            // second resume on, current is this same indicator, which is removed and added again.
            if (current != null) {
                banner.removeView(current.getView());
            }
            if (page != null) {
                banner.page = page;
                banner.addView(page.getView(), banner.page.getParams());
            }
            banner.setAdapter(bannerAdapter);
            // Autoplay is turned on only for two or more pages.
            if (count > 1) {
                banner.setAutoPlay(true);
            }
        } else {
            // Only a visible banner is stopped and hidden, so repeated resumes with no pages
            // change nothing.
            if (banner.getVisibility() == View.VISIBLE) {
                banner.stopAutoPlay();
                banner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the screen once per view: badge registration, click listeners, banner and grid
     * adapters, the dashboard card, the bus subscriber and the default lock request. onResume
     * relies on the banner fields set here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Register the reminder view as badge type 1, reusing its entry and dropping entries whose view is gone
        View reminder = view.findViewById(R.id.reminder);
        int size = BadgeManager.badges.size();
        int index = 0;
        // Walks BadgeManager.badges with index and size adjusted by hand, because a removal shifts
        // later entries down. After removing entry 2, index is stepped back so entry 2 is read
        // again, and size shrinks to match.
        while (true) {
            // The loop reached the end with no entry holding this view, so a new target with mask
            // 1 is added and given its current count at once.
            if (index >= size) {
                BadgeManager.BadgeTarget added = new BadgeManager.BadgeTarget(reminder, 1);
                BadgeManager.badges.add(added);
                // Sums badgeCounts for each set bit of mask, with bit holding that bit's value.
                // With mask 1 the loop runs once, adds badgeCounts.get(1), and the shift makes
                // mask 0.
                int mask = 1;
                int total = 0;
                int bit = 1;
                while (mask > 0) {
                    if ((mask & 1) != 0) {
                        total += BadgeManager.badgeCounts.get(bit);
                    }
                    mask >>>= 1;
                    bit <<= 1;
                }
                added.applyCount(total);
                break;
            }
            ArrayList<BadgeManager.BadgeTarget> holders = BadgeManager.badges;
            BadgeManager.BadgeTarget holder = holders.get(index);
            View existing = holder.viewRef.get();
            // A recreated view that already has an entry reuses it instead of adding a second
            // target. Its mask is reset to 1, but its count is not reapplied here.
            if (existing == reminder) {
                holder.mask = 1;
                break;
            }
            if (existing == null) {
                holders.remove(index);
                index--;
                size--;
            }
            index++;
        }

        view.findViewById(R.id.notice).setOnClickListener(this);
        view.findViewById(R.id.vip).setOnClickListener(this);

        TextView title = view.findViewById(R.id.center_text);
        title.setText(R.string.tab_home);

        banner = view.findViewById(R.id.banner);
        // The indicator is created here and attached to the banner in onResume.
        bannerIndicator = new BannerIndicator(getContext());
        bannerIndicator.unselectedColor = getResources().getColor(R.color.indicator_unsel);
        // Opaque white marks the selected page.
        bannerIndicator.selectedColor = 0xffffffff;
        bannerAdapter = new ImageAdapter(new ItemEventListener() {
            @Override
            public void onItemEvent(int code, int position, Object o) {
                // click action here
                ImageItem image = (ImageItem) o;
                // perm_setting opens the permission list screen.
                if (image.label.equals("perm_setting")) {
                    startActivity(new Intent(getContext(), PermListActivity.class));
                } else if (image.label.equals("cal_setting")) {
                    // The calendar screen opens only when AppHelper.requestCalendarPermission returns true for the
                    // activity.
                    if (AppHelper.requestCalendarPermission(getActivity())) {
                        Intent intent = new Intent(getActivity(), AddCalendarActivity.class);
                        // The add-calendar screen receives this flag set to true.
                        intent.putExtra("extra_key_add_sch_for_homework", true);
                        startActivity(intent);
                    }
                }
            }
        });

        noMemberLayout = view.findViewById(R.id.no_member_layout);
        noMemberLayout.findViewById(R.id.add).setOnClickListener(this);

        functionList = view.findViewById(R.id.function_list);
        // Four shortcuts per row. The fixed-size flag tells RecyclerView that item changes do not
        // change its own size.
        functionList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        functionList.setHasFixedSize(true);
        functionList.setNestedScrollingEnabled(false);

        // A grid tap needs at least one owned or joined member. With none, a dialog offers to add
        // one, and its positive button opens the same QR page as the header. Otherwise the item's
        // Integer extra picks the report to open.
        functionAdapter = new FunctionAdapter(new ItemEventListener() {
            @Override
            public void onItemEvent(int code, int position, Object extra) {
                if (ContactRepository.ownedMembers.size() <= 0
                        && ContactRepository.joinedMembers.size() <= 0) {
                    ConfirmDialog dlg = new ConfirmDialog(getActivity());
                    dlg.layoutRes = R.layout.dialog_note4;
                    dlg.setMessage(R.string.add_member_msg);
                    dlg.positiveTextRes = R.string.add_member;
                    dlg.listener = new ConfirmDialog.OnConfirmListener() {
                        @Override
                        public void onButtonClick(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                openMemberQrPage();
                            }
                        }
                    };
                    dlg.show();
                } else {
                    ReportLauncher.launchReport((Integer) extra, getActivity());
                }
            }
        });
        functionList.setAdapter(functionAdapter);

        // The profile type decides the header scan button, the grid's report set, and which card
        // goes in dashboard_container.
        final UserProfile profile = ContactRepository.getProfile(UserProfile.currentUid);
        Bundle args = new Bundle();
        // Both cards receive the data flag set to true.
        args.putBoolean("data", true);
        if (profile.isParent()) {
            // Only parents get the scan icon on the right header image, wired to onClick.
            ImageView addRight = view.findViewById(R.id.right_image);
            addRight.setImageResource(R.mipmap.ico_scan);
            addRight.setOnClickListener(this);

            // Clearing first keeps a recreated view from doubling the grid.
            functionAdapter.clear();
            functionAdapter.insertAll(0, ReportLauncher.getReportTypes(true));

            memberCardFragment = new DashboardFragment();
            memberCardFragment.setArguments(args);
            FragmentManager fm = getChildFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            // replace swaps out any card already in the container.
            transaction.replace(R.id.dashboard_container, memberCardFragment, null);
            transaction.commit();
        } else {
            // Non-parents get the no-member texts reworded for family membership and the add
            // button relabeled.
            TextView noMemDesc = noMemberLayout.findViewById(R.id.no_member_desc);
            noMemDesc.setText(R.string.not_family_member);
            noMemDesc = noMemberLayout.findViewById(R.id.no_member_tips);
            noMemDesc.setText(R.string.tips_family_member);

            TextView add = noMemberLayout.findViewById(R.id.add);
            add.setText(R.string.go_add);

            functionAdapter.clear();
            functionAdapter.insertAll(0, ReportLauncher.getReportTypes(false));

            nonMemberCardFragment = new HomeDashboardFragment();
            nonMemberCardFragment.setArguments(args);
            FragmentManager fm = getChildFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.dashboard_container, nonMemberCardFragment, null);
            transaction.commit();
        }

        // Registered in slot 0 for the lifetime of the view.
        dispatcher.put(0, new EventSubscriber(true) {

            @Override
            public void onEvent(BusEvent event) {
                // Each case casts payload and target to the types that code carries; a payload of
                // another type would throw ClassCastException.
                switch (event.code) {
                    case 302:
                    case 303: {
                        // Codes 302 and 303 both carry a UserProfile for both cards.
                        final UserProfile profile = (UserProfile) event.payload;
                        if (memberCardFragment != null) {
                            memberCardFragment.updateProfile(profile);
                        }
                        if (nonMemberCardFragment != null) {
                            nonMemberCardFragment.updateProfile(profile);
                        }
                        break;
                    }
                    // Codes 420 to 422 change the parent's list and touch only memberCardFragment;
                    // 430 to 432 do the same for nonMemberCardFragment. Each re-evaluates the
                    // no-member layout.
                    case 420: {
                        if (memberCardFragment != null) {
                            memberCardFragment.reloadUsers();
                        }
                        updateNoMemberLayoutVisibility();
                        break;
                    }
                    case 421: {
                        String uid = (String) event.payload;
                        // Only the member's uid reaches addUser, so the 9 passed here has no
                        // effect on the card.
                        GroupMember member = new GroupMember(uid, 9);
                        if (memberCardFragment != null) {
                            memberCardFragment.addUser(member.uid);
                        }
                        updateNoMemberLayoutVisibility();
                        break;
                    }
                    case 422: {
                        final String uid = (String) event.payload;
                        // The row leaves the card before the server request is sent.
                        if (memberCardFragment != null) {
                            memberCardFragment.removeUser(uid);
                        }
                        updateNoMemberLayoutVisibility();
                        // The removeCare request is held in slot 1 until it answers. The slot is
                        // freed on any result, but the uid is passed to AppHelper.removeContact and deleteUnreadMessage only on
                        // code 0.
                        final io.reactivex.Observable req = ApiClient.applySchedulers(ApiClient.apiService.removeCare(uid));
                        AuthObserver observer = new AuthObserver<Object>() {
                            @Override
                            public void onResult(int code, Object result) {
                                if (code == 0) {
                                    AppHelper.removeContact(uid);
                                    AppHelper.deleteUnreadMessage(uid);
                                }
                                dispatcher.cancel(1);
                            }
                        };
                        req.subscribe(observer);
                        dispatcher.put(1, observer);
                        break;
                    }

                    case 430: {
                        if (nonMemberCardFragment != null) {
                            nonMemberCardFragment.reloadUsers();
                        }
                        updateNoMemberLayoutVisibility();
                        break;
                    }
                    case 431: {
                        if (nonMemberCardFragment != null) {
                            nonMemberCardFragment.addUser((String) event.payload);
                        }
                        updateNoMemberLayoutVisibility();
                        break;
                    }
                    case 432: {
                        if (nonMemberCardFragment != null) {
                            nonMemberCardFragment.removeUser((String) event.payload);
                        }
                        updateNoMemberLayoutVisibility();

                        // Broadcasts the action_auto_unlock intent after the non-parent card drops
                        // the relation.
                        Intent intent = new Intent("action_auto_unlock");
                        getActivity().sendBroadcast(intent);
                        break;
                    }

                    case 310: {
                        final String uid = (String) event.payload;
                        if (memberCardFragment != null) {
                            memberCardFragment.notifyUserUpdated(uid);
                        }
                        if (nonMemberCardFragment != null) {
                            nonMemberCardFragment.notifyUserUpdated(uid);
                        }
                        break;
                    }

                    case 622: {
                        final String uid = (String) event.target;
                        final String momentId = (String) event.payload;
                        if (memberCardFragment != null) {
                            memberCardFragment.removeMoment(uid, momentId);
                        }
                        if (nonMemberCardFragment != null) {
                            nonMemberCardFragment.removeMoment(uid, momentId);
                        }
                        break;
                    }

                    case 620: {
                        if (memberCardFragment != null) {
                            memberCardFragment.addMoment((Post) event.payload);
                        }
                        if (nonMemberCardFragment != null) {
                            nonMemberCardFragment.addMoment((Post) event.payload);
                        }
                        break;
                    }

                    // Usage records reach memberCardFragment only.
                    case 2051: {
                        if (memberCardFragment != null) {
                            memberCardFragment.updateUsage((String) event.target, (AppUsageRecord) event.payload);
                        }
                        break;
                    }

                    case 10: {
                        // Code 10 events count only when payload is a PlaceRecord. Others are
                        // ignored.
                        if (event.payload instanceof PlaceRecord) {
                            final String uid = (String) event.target;
                            final PlaceRecord record = (PlaceRecord) event.payload;
                            if (memberCardFragment != null) {
                                memberCardFragment.updateDeviceInfo(uid, record);
                            }
                            if (nonMemberCardFragment != null) {
                                nonMemberCardFragment.updateDeviceInfo(uid, record);
                            }
                        }
                        break;
                    }

                    // The target uid and the LockState go to both cards.
                    case 201: {
                        if (memberCardFragment != null) {
                            memberCardFragment.updateStatus((String) event.target, (LockState) event.payload);
                        }
                        if (nonMemberCardFragment != null) {
                            nonMemberCardFragment.updateStatus((String) event.target, (LockState) event.payload);
                        }
                        break;
                    }

                    case 900:
                    case 901: {
                        final CalendarEvent calendarEvent = (CalendarEvent) event.payload;
                        // Permission is checked on each event, so a grant since the last event is
                        // picked up. The card gets notifyHolders code 7 at position -1 whether or
                        // not the calendar write happened.
                        hasPermission = CalendarHelper.hasPermission(getActivity());
                        if (hasPermission) {
                            CalendarHelper.addEvent(getActivity(), calendarEvent);
                        }
                        if (memberCardFragment != null) {
                            memberCardFragment.adapter.notifyHolders(7, -1, calendarEvent);
                        }
                        break;
                    }

                    case 902: {
                        // The system calendar entry is deleted under the first group's id. With no
                        // groups nothing is deleted, but the card still gets code 8 with the event
                        // id.
                        hasPermission = CalendarHelper.hasPermission(getActivity());
                        if (hasPermission) {
                            List<GroupInfo> groups = ContactRepository.groups;
                            if (!groups.isEmpty()) {
                                CalendarHelper.deleteEvent(getActivity(), groups.get(0).id, ((Long) event.payload));
                            }
                        }
                        if (memberCardFragment != null) {
                            // The payload is a Long unboxed to the event id.
                            long eventId = (Long) event.payload;
                            memberCardFragment.adapter.notifyHolders(8, -1, eventId);
                        }
                        break;
                    }

                    case 2021: {
                        // The care already ended on the server: the row goes from both cards as
                        // for 422 and 432, and the uid from the member lists.
                        final String uid = (String) event.payload;
                        AppHelper.removeContact(uid);
                        AppHelper.deleteUnreadMessage(uid);
                        if (memberCardFragment != null) {
                            memberCardFragment.removeUser(uid);
                        }
                        if (nonMemberCardFragment != null) {
                            nonMemberCardFragment.removeUser(uid);
                        }
                        updateNoMemberLayoutVisibility();
                        break;
                    }
                    case 2020: {
                        final CareRelation relation = (CareRelation) event.payload;
                        // A relation naming the current user is ignored. Otherwise the join dialog
                        // shows now if resumed, or waits in pendingJoinUid for onResume. A second
                        // event while paused overwrites the earlier uid.
                        if (relation.user_id.equals(UserProfile.currentUid)) {
                            // joined my own quan
                        } else {
                            if (isResumed()) {
                                showJoinSuccess(relation.user_id);
                            } else {
                                pendingJoinUid = relation.user_id;
                            }
                        }
                        break;
                    }
                    case 2000: {
                        // Only kind 1 events carry an IM message here.
                        // Its uid is the group's session key, so the 'g' is stripped as for 810.
                        if (event.kind == 1) {
                            // Here payload is the session key and target the message, the reverse
                            // of the 600 layout.
                            notifyIMMessage(HomeFragment.this, ((String) event.payload).substring(1), (Message2) event.target);
                        }
                        break;
                    }
                    case 810: {
                        Session session = (Session) event.payload;
                        if (session.message != null) {
                            // Only keys beginning with 'g' are forwarded: "g42" passes "42". Null
                            // or empty keys and sessions without a message are skipped.
                            if (session.uid != null && session.uid.length() > 0 && session.uid.charAt(0) == 'g') {
                                notifyIMMessage(HomeFragment.this, session.uid.substring(1), session.message);
                            }
                        }
                        break;
                    }
                    case 600: {
                        final String gid = (String) event.target;
                        // target is the group key and payload the message.
                        if (gid.charAt(0) == 'g') {
                            notifyIMMessage(HomeFragment.this, gid.substring(1), (Message2) event.payload);
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        });

        // Sets the no-member layout once from the data already loaded, before any membership
        // event.
        updateNoMemberLayoutVisibility();
        // Requests the default lock window. DefaultLockCallback stores its start and end in
        // pref_app and frees slot 2.
        io.reactivex.Observable req = ApiClient.applySchedulers(ApiClient.apiService.getDefaultLockSetting());
        DefaultLockCallback defaultLockCallback = new DefaultLockCallback(this);
        req.subscribe(defaultLockCallback);
        dispatcher.put(2, defaultLockCallback);

        // Tapping the title goes to DebugClickListener.
        view.findViewById(R.id.center_text).setOnClickListener(new DebugClickListener());
    }

    /**
     * Shows a MemoEditFragment dialog tagged join_success for the joined uid on the parent
     * fragment manager. Clearing pendingJoinUid afterwards makes onResume show a pending join only
     * once.
     */
    public void showJoinSuccess(String uid) {
        MemoEditFragment join = new MemoEditFragment();
        final Bundle args = new Bundle();
        args.putString("uid", uid);
        join.setArguments(args);
        join.show(getParentFragmentManager(), "join_success");
        pendingJoinUid = null;
    }


}

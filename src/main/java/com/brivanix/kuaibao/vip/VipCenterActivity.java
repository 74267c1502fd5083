/*
 * Shows the VIP purchase screen: a locally stored profile is drawn at once, then refreshed from
 * the server, while the month/year choice, the agreement toggle and the pay button drive order
 * creation. The methods share taskManager's three slots: 0 holds the bus subscription waiting for
 * a pay-success event, 1 the profile load and 2 the order request. updateVipState switches from
 * the purchase panel to the info panel for a VIP and, until the user touches the agreement, ties
 * the agree view and the pay button to VIP status. A matching event with code 3000 shows a success
 * dialog and calls loadVipInfo again so the panels show the new expiry.
 */
package com.brivanix.kuaibao.vip;

import android.app.AlarmManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.base.TaskQueue;
import app.model.OrderRequest;
import app.model.UserProfile;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.dialog.ConfirmDialog;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.media.cache.ContactRepository;
import app.security.AppSettings;
import app.util.AppHelper;
import client.common.core.pay.PayObserver;
import app.util2.AppUtils;

import io.reactivex.Observable;

public class VipCenterActivity extends BaseActivity {
    public View is;
    public TextView monthButton;
    public TextView payButton;
    public String orderNo;
    /**
     * The callers below use three slots, keyed 0 to 2, one per kind of work, and onDestroy hands
     * them all to clear().
     */
    public final TaskQueue taskManager = new TaskQueue(3);
    /**
     * Becomes true on the first tap of the agreement row and never resets; from then on
     * updateVipState stops touching the agree view and the pay button.
     */
    public boolean agreementAccepted;

    /**
     * Fetches the profile for the current uid, passing -1L as the second argument. A non-null
     * result is stored and redrawn, and a null result leaves the screen unchanged.
     */
    public void loadVipInfo() {
        taskManager.put(1, ApiClient.applySchedulers(ApiClient.apiService.getVipInfo(UserProfile.currentUid, -1L))
                .subscribeWith(new AuthObserver() {
                    @Override
                    public void onResult(int code, Object result) {
                        UserProfile profile = (UserProfile) result;
                        if (profile != null) {
                            // kept as the own profile that other screens read (the traces' VIP gate)
                            AppHelper.updateProfile(profile);
                            updateVipState(profile);
                        }
                    }
                }));
    }

    public final void setPayPrice(int res) {
        // Fills the vip_pay format with the chosen price string, so the button text follows the
        // month/year selection.
        payButton.setText(getString(R.string.vip_pay, getString(res)));
    }

    /**
     * Builds a three-line label: the name, then a bold price in color1, then a struck-through
     * original price in color2. The sizes are sp values that scale turns into pixels, e.g. with
     * scaledDensity 2.0 the price is 36 px and the original price 18 px.
     */
    public final void setPriceLabel(TextView tv, int nameRes, int priceRes, int oriPriceRes, float scale, int color1,
                                    int color2) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(getString(nameRes));
        sb.append('\n');
        int pos2 = sb.length();
        sb.append(getString(priceRes));
        int pos3 = sb.length();
        sb.setSpan(new ForegroundColorSpan(color1), pos2, pos3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan((int) (18 * scale)), pos2, pos3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), pos2, pos3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.append('\n');
        sb.append(getString(oriPriceRes));
        int pos4 = sb.length();
        // pos3 + 1 skips the newline appended after the price, so these spans cover only the
        // original price text.
        sb.setSpan(new ForegroundColorSpan(color2), pos3 + 1, pos4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(new AbsoluteSizeSpan((int) (9 * scale)), pos3 + 1, pos4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StrikethroughSpan(), pos3 + 1, pos4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(sb);
    }

    public TextView yearButton;

    public void updateVipState(UserProfile p) {
        // Only the VIP branch switches panels; a non-VIP profile leaves the visibility from the
        // layout or an earlier call.
        if (p.isVip()) {
            this.findViewById(R.id.vip_normal).setVisibility(View.INVISIBLE);
            this.findViewById(R.id.vip_info).setVisibility(View.VISIBLE);
            TextView remainDays = this.findViewById(R.id.remain_days);
            // Counts whole days left, truncated by integer division. An expiry 2.5 days away shows
            // 2. A time already past gives 0 or a negative count, such as -1 for 1.5 days ago,
            // which is clamped to 0.
            long diff = p.vipExpireTime - System.currentTimeMillis();
            diff = diff / AlarmManager.INTERVAL_DAY;
            if (diff < 0) {
                diff = 0;
            }
            remainDays.setText(getString(R.string.remain_days, diff));
            TextView expireDate = this.findViewById(R.id.expire_date);
            expireDate.setText(getString(R.string.expire_date, AppUtils.formatDate(p.vipExpireTime)));
        }
        // Before the user touches the agreement, a VIP sees it pre-ticked with pay enabled, and a
        // non-VIP sees it unticked with pay disabled.
        if (!agreementAccepted) {
            boolean b = p.isVip();
            is.setSelected(b);
            payButton.setEnabled(b);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The pay button and the renew control both create an order. The year button's selection
        // decides the plan: 12 months for 200, otherwise 1 month for 20.
        if (id == R.id.ok || id == R.id.renew) {
            double amount;
            int months;
            if (yearButton.isSelected()) {
                months = 12;
                amount = 200;
            } else {
                months = 1;
                amount = 20;
            }
            // Disabled before the request so repeated taps don't send a second order; only the
            // agreement branch or updateVipState turns it back on.
            payButton.setEnabled(false);
            OrderRequest request = new OrderRequest(UserProfile.currentUid, months, amount);
            Observable observable = ApiClient.applySchedulers(ApiClient.apiService.createOrder(request));
            PayObserver observer = new PayObserver(this);
            observable.subscribe(observer);
            // The observer goes into slot 2, which the agreement branch checks through isIdle(2)
            // before it enables pay.
            taskManager.put(2, observer);
        } else if (id == R.id.month) {
            yearButton.setSelected(false);
            monthButton.setSelected(true);
            setPayPrice(R.string.price_per_month);
        } else if (id == R.id.year) {
            yearButton.setSelected(true);
            monthButton.setSelected(false);
            setPayPrice(R.string.price_per_year);
        } else if (id == R.id.agreement) {
            // Setting this stops later profile loads in updateVipState from overwriting the user's
            // choice.
            agreementAccepted = true;
            boolean b = !is.isSelected();
            is.setSelected(b);
            // Pay is enabled only when the agreement is now ticked and taskManager.isIdle(2) is
            // true; unticking always disables it.
            payButton.setEnabled(taskManager.isIdle(2) && b);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_vip_center);
        this.findViewById(R.id.back).setOnClickListener(this);
        ((TextView) this.findViewById(R.id.title)).setText(R.string.vip_center);
        this.findViewById(R.id.renew).setOnClickListener(this);
        findViewById(R.id.agreement).setOnClickListener(this);
        is = findViewById(R.id.agree);
        if (AppSettings.huaweiChannel) {
            findViewById(R.id.tips_manual).setVisibility(View.VISIBLE);
        }
        // payButton must be assigned before setPayPrice and updateVipState, because both write to
        // it.
        payButton = this.findViewById(R.id.ok);
        payButton.setOnClickListener(this);
        setPayPrice(R.string.price_per_month);
        monthButton = this.findViewById(R.id.month);
        monthButton.setOnClickListener(this);
        yearButton = this.findViewById(R.id.year);
        yearButton.setOnClickListener(this);
        // Month is the default plan, matching the price_per_month text already set on the pay
        // button.
        monthButton.setSelected(true);
        final Resources resources = this.getResources();
        // scaledDensity turns setPriceLabel's 18 and 9 sp sizes into pixels and follows the user's
        // font scale.
        final float scale = resources.getDisplayMetrics().scaledDensity;
        final int withoutAction = ContextCompat.getColor(this, R.color.textMain2);
        final int ori = ContextCompat.getColor(this, R.color.textHint);
        setPriceLabel(monthButton, R.string.one_month, R.string.price_month, R.string.origin_price_month,
                scale, withoutAction, ori);
        setPriceLabel(yearButton, R.string.one_year, R.string.price_year, R.string.origin_price_year,
                scale, withoutAction, ori);
        // The stored profile is drawn first so the screen is filled at once, and loadVipInfo then
        // replaces it with the server copy.
        updateVipState(ContactRepository.getProfile(UserProfile.currentUid));
        loadVipInfo();
        // This subscriber holds slot 0 for the life of the screen. The payload must equal orderNo,
        // so events for other orders are ignored.
        taskManager.put(0, new EventSubscriber(true) {
            @Override
            public void onEvent(BusEvent event) {
                // 3000 is posted on WeChat pay success, carrying the prepay id
                if (event.code == 3000 && TextUtils.equals(orderNo, (CharSequence) event.payload)) {
                    ConfirmDialog dialog = new ConfirmDialog(VipCenterActivity.this);
                    dialog.layoutRes = R.layout.dialog_note;
                    dialog.setMessage(R.string.pay_success);
                    dialog.show();
                    // Reloads the profile so that, once it reports VIP, the info panel with the
                    // new expiry and remaining days replaces the purchase panel.
                    loadVipInfo();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        taskManager.clear();
    }
}

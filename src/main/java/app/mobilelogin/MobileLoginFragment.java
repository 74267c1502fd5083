/*
 * Runs the phone-number login screen: the user picks a dialing zone, types a number that is
 * checked against that zone's pattern, requests a verification code, then logs in with the number
 * and code. Clicks are routed through onClick, and a country choice arrives as event 104 in
 * handleEvent. The subscriptions queue holds the code request under key 2 and the country list
 * fetch under key 3, and it is cleared when the view is destroyed. requestPhone is set only by a
 * get-code tap whose number passes the check, and the login branch sends nothing until it is set.
 */
package app.mobilelogin;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.TaskQueue;
import app.model.AuthRequest;
import app.model.CountryCode;
import app.model.MessageRoute;
import app.net.ApiClient;
import app.util2.AppUtils;
import common.text.TextHelper;
import app.util.AppHelper;

import java.util.regex.Pattern;

public class MobileLoginFragment extends LoginBaseFragment {
    /**
     * Keyed by dialing zone; a zone with no entry skips validation, because onClick treats a null
     * pattern as a pass, so any text, even empty, is accepted.
     */
    public static final SparseArray<String> PHONE_PATTERNS = new SparseArray<>();
    public EditText mobileEdit;
    public EditText verifyCodeEdit;
    public TextView getCodeButton;
    public TextView countryLabel;
    public TextView zoneLabel;
    /**
     * Used both to look up the pattern and to build requestPhone; a country event or a parsed
     * saved user code replaces it.
     */
    public int zoneCode = 86;
    /**
     * Built as "+" zone "-" number, e.g. zone 44 and "7123456789" give "+44-7123456789"; it stays
     * null until the first accepted get-code tap.
     */
    public String requestPhone;

    /**
     * Integer-keyed slots: key 2 holds the send-code callback and key 3 the country fetch, and
     * cancel and isIdle act on one key each.
     */
    public final TaskQueue subscriptions = new TaskQueue(4);

    static {
        PHONE_PATTERNS.put(213, "^(\\+?213|0)(5|6|7)\\d{8}$");
        PHONE_PATTERNS.put(963, "^(!?(\\+?963)|0)?9\\d{8}$");
        PHONE_PATTERNS.put(966, "^(!?(\\+?966)|0)?5\\d{8}$");
        PHONE_PATTERNS.put(1, "^(\\+?1)?[2-9]\\d{2}[2-9](?!11)\\d{6}$");
        PHONE_PATTERNS.put(420, "^(\\+?420)? ?[1-9][0-9]{2} ?[0-9]{3} ?[0-9]{3}$");
        PHONE_PATTERNS.put(49, "^(\\+?49[ \\.\\-])?([\\(]{1}[0-9]{1,6}[\\)])?([0-9 \\.\\-\\/]{3,20})((x|ext|extension)[ ]?[0-9]{1,4})?$");
        PHONE_PATTERNS.put(45, "^(\\+?45)?(\\d{8})$");
        PHONE_PATTERNS.put(30, "^(\\+?30)?(69\\d{8})$");
        PHONE_PATTERNS.put(61, "^(\\+?61|0)4\\d{8}$");
        PHONE_PATTERNS.put(44, "^(\\+?44|0)7\\d{9}$");
        PHONE_PATTERNS.put(852, "^(\\+?852\\-?)?[569]\\d{3}\\-?\\d{4}$");
        PHONE_PATTERNS.put(91, "^(\\+?91|0)?[789]\\d{9}$");
        PHONE_PATTERNS.put(64, "^(\\+?64|0)2\\d{7,9}$");
        PHONE_PATTERNS.put(27, "^(\\+?27|0)\\d{9}$");
        PHONE_PATTERNS.put(26, "^(\\+?26)?09[567]\\d{7}$");
        PHONE_PATTERNS.put(34, "^(\\+?34)?(6\\d{1}|7[1234])\\d{7}$");
        PHONE_PATTERNS.put(358, "^(\\+?358|0)\\s?(4(0|1|2|4|5)?|50)\\s?(\\d\\s?){4,8}\\d$");
        PHONE_PATTERNS.put(33, "^(\\+?33|0)[67]\\d{8}$");
        PHONE_PATTERNS.put(972, "^(\\+972|0)([23489]|5[0248]|77)[1-9]\\d{6}");
        PHONE_PATTERNS.put(36, "^(\\+?36)(20|30|70)\\d{7}$");
        PHONE_PATTERNS.put(39, "^(\\+?39)?\\s?3\\d{2} ?\\d{6,7}$");
        PHONE_PATTERNS.put(81, "^(\\+?81|0)\\d{1,4}[ \\-]?\\d{1,4}[ \\-]?\\d{4}$");
        PHONE_PATTERNS.put(60, "^(\\+?6?01){1}(([145]{1}(\\-|\\s)?\\d{7,8})|([236789]{1}(\\s|\\-)?\\d{7}))$");
        PHONE_PATTERNS.put(47, "^(\\+?47)?[49]\\d{7}$");
        PHONE_PATTERNS.put(32, "^(\\+?32|0)4?\\d{8}$");
        PHONE_PATTERNS.put(48, "^(\\+?48)? ?[5-8]\\d ?\\d{3} ?\\d{2} ?\\d{2}$");
        PHONE_PATTERNS.put(55, "^(\\+?55|0)\\-?[1-9]{2}\\-?[2-9]{1}\\d{3,4}\\-?\\d{4}$");
        PHONE_PATTERNS.put(351, "^(\\+?351)?9[1236]\\d{7}$");
        PHONE_PATTERNS.put(7, "^(\\+?7|8)?\\d{9,10}$");
        PHONE_PATTERNS.put(90, "^(\\+?90|0)?5\\d{9}$");
        PHONE_PATTERNS.put(84, "^(\\+?84|0)?((1(2([0-9])|6([2-9])|88|99))|(9((?!5)[0-9])))([0-9]{7})$");
        PHONE_PATTERNS.put(86, "^(\\+?0?86\\-?)?1[345789]\\d{9}$");
        PHONE_PATTERNS.put(886, "^(\\+?886\\-?|0)?9\\d{8}$");
    }
    @Override
    public void handleEvent(int cmd, int param, Object data) {
        // A choice that is not a CountryCode is ignored; a valid one changes the zone, updates
        // both labels and cancels the country fetch held under key 3.
        if (cmd == 104) {
            if (data instanceof CountryCode) {
                CountryCode cc = (CountryCode) data;
                zoneCode = cc.phoneZone;
                countryLabel.setText(cc.sourceCode);
                // For phoneZone 44 the zone label reads "+44".
                zoneLabel.setText(TextHelper.newBuilder("+").append(zoneCode).toString());
                subscriptions.cancel(3);
            }
        } else {
            super.handleEvent(cmd, param, data);
        }
    }

    @Override
    public void resetGetCodeButton() {
        getCodeButton.setText(R.string.reget);
        getCodeButton.setEnabled(true);
    }

    /**
     * time fills the regets format string; the button's enabled state is left as it is.
     */
    @Override
    public void showCountdown(int time) {
        getCodeButton.setText(getString(R.string.regets, time));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.get_code) {
            // The country fetch is cancelled before validation, so it stops even when the number
            // is then rejected.
            subscriptions.cancel(3);
            String num = TextHelper.textOf(mobileEdit);
            String pattern = PHONE_PATTERNS.get(zoneCode);
            if (pattern != null && !Pattern.matches(pattern, num)) {
                AppUtils.showShortToast(R.string.mobile_num_error);
                return;
            }
            requestPhone = TextHelper.newBuilder("+")
                    .append(zoneCode)
                    .append("-")
                    .append(num).toString();
            // Left disabled here; this class turns it back on only in resetGetCodeButton.
            getCodeButton.setEnabled(false);

            String mobileNumber = requestPhone;
            // While key 2 still holds a request, another tap sends nothing new, but requestPhone
            // has already been replaced by the line above.
            if (subscriptions.isIdle(2)) {
                io.reactivex.Observable observable = ApiClient.applySchedulers(ApiClient.apiService.sendVerifyCode(new MessageRoute(mobileNumber, 1)));
                SendCodeCallback callback = new SendCodeCallback(this);
                observable.subscribe(callback);
                subscriptions.put(2, callback);
            }
            verifyCodeEdit.requestFocus();
        } else if (id == R.id.login) {
            // With no code requested yet, login only reports what is missing: an empty number, a
            // number failing the pattern, or else a prompt to fetch a code; no request is sent.
            if (TextUtils.isEmpty(requestPhone)) {
                String num = TextHelper.textOf(mobileEdit);
                if (TextUtils.isEmpty(num)) {
                    AppUtils.showShortToast(R.string.tips_mobile_num);
                    return;
                }
                String pattern = PHONE_PATTERNS.get(zoneCode);
                if (pattern != null && !Pattern.matches(pattern, num)) {
                    AppUtils.showShortToast(R.string.mobile_num_error);
                    return;
                }
                AppUtils.showShortToast(R.string.tips_get_verify_code);
                return;
            }
            String code = TextHelper.textOf(verifyCodeEdit);
            // Codes of fewer than 4 characters are refused before any request; longer codes pass
            // as they are.
            if (code.length() < 4) {
                AppUtils.showErrorToast(R.string.hint_enter_verify_code);
                return;
            }
            // send login action
            AuthRequest request = new AuthRequest(requestPhone, AppHelper.buildDeviceId(), code);
            // The device model goes in the request's name field.
            request.name = Build.MODEL;
            // The request carries requestPhone and not the current field text, so a number edited
            // after the code was requested still logs in with the earlier one.
            requestLogin(request);
        } else if (id == R.id.country_label) {
            hideKeyboard();
            dispatchEvent(105, 0, null);
        } else if (id == R.id.email) {
            hideKeyboard();
            dispatchEvent(110, 0, null);
        } else if (id == R.id.cancel) {
            dispatchEvent(202, 0, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mobile_login, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue is cleared before the view fields are nulled, so the fragment keeps no view
        // references once its view is gone.
        subscriptions.clear();
        verifyCodeEdit = null;
        mobileEdit = null;
        countryLabel = null;
        zoneLabel = null;
        getCodeButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(this);
        mobileEdit = view.findViewById(R.id.mobile_num);
        verifyCodeEdit = view.findViewById(R.id.verify_code);
        getCodeButton = view.findViewById(R.id.get_code);
        getCodeButton.setOnClickListener(this);
        view.findViewById(R.id.login).setOnClickListener(this);
        view.findViewById(R.id.country_label).setOnClickListener(this);
        view.findViewById(R.id.email).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        countryLabel = view.findViewById(R.id.country);
        zoneLabel = view.findViewById(R.id.zone);
        boolean needSync = true;
        Context context = view.getContext();
        // The saved value is read in the same "+zone-number" form as requestPhone, e.g.
        // "+44-7123456789" gives zone 44, label "+44" and number "7123456789".
        String lastUserCode = AppUtils.getStringPref(context, "pref_app", "u_code", "");
        if (lastUserCode != null && !lastUserCode.isEmpty()) {
            String[] parts = lastUserCode.split("-");
                // Any other shape, or a zone part that fails to parse, leaves the defaults in
                // place, and needSync stays true, so the country fetch still runs.
                if (parts.length == 2) {
                    try {
                        zoneCode = Integer.parseInt(parts[0].substring(1));
                        zoneLabel.setText(parts[0]);
                        mobileEdit.setText(parts[1]);
                        verifyCodeEdit.requestFocus();
                        // Only a fully restored zone and number skip the country fetch.
                        needSync = false;
                    } catch (Exception ignored) {
                    }
                }
                // Checked whenever any saved code exists, even one that failed to parse; type 16
                // sends event 110, the same event the email button sends.
                if (AppUtils.getIntPref(context, "pref_app", "u_type", 0) == 16) {
                    dispatchEvent(110, 0, null);
                }
        }
        if (needSync) {
            // Kept under key 3 so that a country choice or a get-code tap can cancel it.
            subscriptions.put(3, ApiClient.applySchedulers(ApiClient.apiService.fetchCountries()).subscribeWith(new CountryCallback(this)));
        }
    }
}

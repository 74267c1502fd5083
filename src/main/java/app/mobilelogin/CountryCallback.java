/*
 * Finds the default locale's country in the server's country list and, on a match, fills in the
 * mobile page's zone code and both labels.
 */
package app.mobilelogin;

import java.util.List;
import java.util.Locale;

import app.core.main.account.CountryFragment;
import app.model.CountryCode;
import app.net.AuthObserver;
import common.text.TextHelper;

/**
 * The country list for the mobile page: the device's own country, when listed, sets the zone.
 */
public class CountryCallback extends AuthObserver<List<CountryCode>> {
    public final MobileLoginFragment owner;

    public CountryCallback(MobileLoginFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(int status, List<CountryCode> countries) {
        if (countries == null) {
            return;
        }
        // Region code of the default locale; it may be empty, and then no entry matches.
        String country = Locale.getDefault().getCountry();
        // The code match ignores case; the first hit wins and ends the loop, and no hit leaves the
        // page as it was.
        for (CountryCode cc : countries) {
            if (cc.code.equalsIgnoreCase(country)) {
                owner.zoneCode = cc.phoneZone;
                owner.countryLabel.setText(CountryFragment.displayName(cc));
                // For example, phoneZone 44 is shown as "+44".
                owner.zoneLabel.setText(TextHelper.newBuilder("+").append(cc.phoneZone).toString());
                return;
            }
        }
    }
}

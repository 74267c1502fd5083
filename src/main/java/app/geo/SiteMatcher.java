package app.geo;

import app.model.Device;
import app.model.PlaceRecord;
import app.util.AppHelper;

/**
 * Tells whether a member's place lies at a saved site: the place was recorded at that site, or it
 * lies within the site's radius.
 */
public class SiteMatcher {
    public static boolean matches(Device site, PlaceRecord place) {
        if (site.id == place.areaid) {
            return true;
        }
        return site.coordinates != null && site.coordinates.length == 2
                && AppHelper.distanceMeters(site.coordinates[1], site.coordinates[0], place.latitude, place.longitude) <= site.radius;
    }
}

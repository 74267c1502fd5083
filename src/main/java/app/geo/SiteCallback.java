package app.geo;

import app.model.AddressInfo;

/**
 * Hears the answers of a Geocoder: code 0 with each place a search found, 1 with the address of a
 * point, and a null address when nothing was found or the lookup failed (code -1).
 */
public interface SiteCallback {
    void onGeocodeResult(int code, AddressInfo result, Object data);
}

/*
 * A GeoPoint centre with an int radius; this radius field hides the inherited double radius of the
 * same name.
 */
package app.model;

import java.io.Serializable;

public class GeoFence extends GeoPoint implements Serializable {
    /**
     * 半径
     */
    public int radius;

    public GeoFence() {}

    public GeoFence(double latitude, double longitude, int radius, int type) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.type =  type;
    }
}

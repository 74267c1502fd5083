/*
 * Adds text address parts, from country down to street number, to a GeoPoint's position.
 */
package app.model;

/**
 * 地址信息对象
 */
public class AddressInfo extends GeoPoint {

    public String site;
    public String country;
    public String city;
    public String province;
    public String district;
    public String street;
    public String streetNo;
    public String region;
}

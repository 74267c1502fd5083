/*
 * A plain holder of a site's latitude, longitude, city, address and district; the fields are
 * public and can be set after either constructor.
 */
package app.model;

/**
 * When built with no arguments, latitude and longitude stay 0.0 and the text fields stay null.
 */
public class SiteLocation {

  public double latitude;

  public double longitude;

  public String city;

  public String address;

  public String district;

  public SiteLocation() {
    
  }

  public SiteLocation(final double latitude, 
                   final double longitude, 
                   final String city, 
                   final String address, 
                   final String district) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.city = city;
    this.address = address;
    this.district = district;
  }
}

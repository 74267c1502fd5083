/*
 * Location record whose short JSON keys ft, lat, lnt, dt, sp and p map to longer field names.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class PlaceRecord {
  @SerializedName("ft")
  public long time;
  @SerializedName("lat")
  public double latitude;
  @SerializedName("lnt")
  public double longitude;
  public String site;
  public String ct;
  public String rsite;
  public int t;
  @SerializedName("dt")
  public long duration;
  @SerializedName("sp")
  public float speed;
  public String city;
  /**
   * type and addr start at -1 and keep that value when the JSON lacks them.
   */
  @SerializedName("p")
  public int type = -1;
  @SerializedName("addrtype")
  public int addr = -1;
  public long areaid;
  public String alias;
  /**
   * Both fields are transient, so Gson skips enabled and lastUpdate. The constructor sets enabled
   * to true.
   */
  public transient boolean enabled;

  public transient long lastUpdate;

  public PlaceRecord() {
    enabled = true;
  }
}

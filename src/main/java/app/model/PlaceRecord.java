package app.model;

import d.e.b.b0.b;

public class PlaceRecord {
  @b("ft")
  public long time;
  @b("lat")
  public double latitude;
  @b("lnt")
  public double longitude;
  public String site;
  public String ct;
  public String rsite;
  public int t;
  @b("dt")
  public long duration;
  @b("sp")
  public float speed;
  public String city;
  /**
   * type and addr start at -1, so a record that never received them differs from one holding 0.
   */
  @b("p")
  public int type = -1;
  @b("addrtype")
  public int addr = -1;
  public long areaid;
  public String alias;
  public transient boolean enabled;

  public transient long lastUpdate;

  /**
   * New records start enabled.
   */
  public PlaceRecord() {
    enabled = true;
  }
}

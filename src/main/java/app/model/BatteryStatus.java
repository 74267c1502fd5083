package app.model;

import d.e.b.b0.b;

/**
 * A battery level with its timestamp, both defaulting to zero.
 */
public class BatteryStatus {
  @b("timestamp")
  public long time;
  @b("battery")
  public int level;

  public BatteryStatus() {
  }
}

/*
 * Battery reading mapped from the JSON keys timestamp and battery into time and level.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class BatteryStatus {
  @SerializedName("timestamp")
  public long time;
  @SerializedName("battery")
  public int level;

  public BatteryStatus() {
  }
}

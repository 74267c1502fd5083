/*
 * Serializable per-app usage record mapped by Gson, with the app's name, package, icon and time
 * figures. The no-argument constructor leaves every field at its default.
 */
package app.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class AppUsageRecord implements Serializable {
  @SerializedName("id")
  public String id;
  public String user_id;
  public String name;
  public String package_name;
  public String icon;
  public String atype;
  public long duration;
  public long start_time;

  //应用占据时长
  public long screen_time;

  //时区
  public float time_zone;

  public AppUsageRecord() {}
}

/*
 * Serializable schedule settings for a named device: config type, period strings, lock password,
 * integer time zone and from/to strings.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class DeviceScheduleConfig implements Serializable {

  public int cfgType;
  public List<String> periods;
  public String lockPassword;
  public int timeZone;
  public String deviceName;
  public String from;
  public String to;

  public DeviceScheduleConfig() {

  }
}

/*
 * Lock settings for a named device: control type, password, auto-unlock value and from/to strings.
 */
package app.model;

public class DeviceLockConfig {

  public int controlType;
  public String lockPassword;
  public long autoUnlock;
  public String deviceName;
  public String from;
  public String to;

  public DeviceLockConfig() {

  }
}

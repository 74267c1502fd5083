/*
 * Online flag and integer reason for one client id.
 */
package app.model;

import java.io.Serializable;

public class OnlineStatus implements Serializable {
  public String clientId;
  public boolean online;
  public int reason;
}

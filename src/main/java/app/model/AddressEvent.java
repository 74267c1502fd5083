/*
 * Gson model for an address event; the JSON key addrtype fills the addr field.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class AddressEvent {
  public long aid;
  @SerializedName("addrtype")
  public int addr;
  public long time;
  public String alias;
  public String event;
}

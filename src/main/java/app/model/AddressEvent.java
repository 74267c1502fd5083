package app.model;

import d.e.b.b0.b;

public class AddressEvent {
  public long aid;
  /**
   * This field is annotated with the name addrtype.
   */
  @b("addrtype")
  public int addr;
  public long time;
  public String alias;
  public String event;
}

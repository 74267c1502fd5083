package app.model;

import d.e.b.b0.b;

public class AppVersion {
  @b("AUTO")
  public boolean auto;

  @b("URL")
  public String url;

  @b("DESC")
  public String desc;

  @b("VERCODE")
  public int code;

  @b("VERNAME")
  public String name;

  /**
   * prompted and mobileNet carry no b annotation, unlike the fields above.
   */
  public boolean prompted;

  public boolean mobileNet;
}

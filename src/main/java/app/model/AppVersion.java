package app.model;

import com.google.gson.annotations.SerializedName;

public class AppVersion {
  @SerializedName("AUTO")
  public boolean auto;

  @SerializedName("URL")
  public String url;

  @SerializedName("DESC")
  public String desc;

  @SerializedName("VERCODE")
  public int code;

  @SerializedName("VERNAME")
  public String name;

  /**
   * prompted and mobileNet carry no SerializedName annotation, unlike the fields above.
   */
  public boolean prompted;

  public boolean mobileNet;
}

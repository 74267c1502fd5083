/*
 * Country entry that Gson reads from several JSON layouts, with each field accepting its value key
 * or any alternate key.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class CountryCode {
  /**
   * Each field lists alternate names in its SerializedName annotation alongside the value name.
   */
  @SerializedName(alternate = "countryCode", value = "code")
  public String code;
  @SerializedName(alternate = {"countryNameChinese", "name-cn"}, value = "nameCN")
  public String nameCN;
  @SerializedName(alternate = {"countryNameEnglish", "name-en"}, value = "nameEN")
  public String nameEN;
  @SerializedName(alternate = "phone-zone", value = "phoneZone")
  public int phoneZone;

  public String pinyin;

  /**
   * This field is transient, so Gson neither reads nor writes it. Only the one-argument
   * constructor sets it.
   */
  public transient String sourceCode;

  public CountryCode() {

  }

  public CountryCode(final String sourceCode) {
    this.sourceCode = sourceCode;
  }
}

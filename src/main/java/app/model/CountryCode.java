package app.model;

import d.e.b.b0.b;

public class CountryCode {
  /**
   * Each field lists alternate names in its b annotation alongside the value name.
   */
  @b(alternate = "countryCode", value = "code")
  public String code;
  @b(alternate = {"countryNameChinese", "name-cn"}, value = "nameCN")
  public String nameCN;
  @b(alternate = {"countryNameEnglish", "name-en"}, value = "nameEN")
  public String nameEN;
  @b(alternate = "phone-zone", value = "phoneZone")
  public int phoneZone;

  public String pinyin;

  /**
   * sourceCode is transient and is filled by the one-argument constructor.
   */
  public transient String sourceCode;

  public CountryCode() {

  }

  public CountryCode(final String sourceCode) {
    this.sourceCode = sourceCode;
  }
}

/*
 * Payment parameters as strings. The JSON key package, a Java keyword, is read into details.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class PayRequest {
  public String appId;
  public String nonceStr;
  @SerializedName("package")
  public String details;
  public String partnerId;
  public String prepayId;
  public String timeStamp;
  public String signType;
  public String paySign;

  public PayRequest() {
    
  }
}

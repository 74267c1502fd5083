/*
 * Order body for a user, duration and fee. product, currency and tradeType default to standard,
 * CNY and APP.
 */
package app.model;

public class OrderRequest {
  public String uid;
  public String product = "standard";
  public double fee;
  public int duration;
  public String currency = "CNY";
  public String tradeType = "APP";

  public OrderRequest(final String uid,
                      final int duration,
                      final double fee) {
    this.uid = uid;
    this.duration = duration;
    this.fee = fee;
  }
}

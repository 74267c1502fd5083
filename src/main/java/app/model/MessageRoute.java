/*
 * Message destination. The use field maps to the JSON key for, which is a Java keyword, and via
 * defaults to 4.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class MessageRoute {
  public String to;
  @SerializedName("for")
  public int use;
  public int via = 4;

  public MessageRoute() {

  }

  public MessageRoute(final String to, final int use) {
    this.to = to;
    this.use = use;
  }
}

/*
 * Serializable post body made of an integer type and a text string.
 */
package app.model;

import java.io.Serializable;

public class PostContent implements Serializable {
  public int type;
  public String text;

  public PostContent() {

  }
}

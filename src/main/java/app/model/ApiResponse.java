/*
 * Generic reply that holds a numeric code and a message string.
 */
package app.model;

public class ApiResponse {
  public int code;
  public String msg;
}

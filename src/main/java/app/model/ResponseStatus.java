/*
 * Status reply with an id, timestamp, code string and description.
 */
package app.model;

public class ResponseStatus {
  public String id;
  public long timestamp;
  public String code;
  public String desc;
}

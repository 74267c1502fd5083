/*
 * Names an operation on a calendar; operation starts at 0.
 */
package app.model;

public class CalendarOperation {
  public String id;
  public String calId;
  public String name;
  public int operation;

  public CalendarOperation() {
    operation = 0;
  }
}

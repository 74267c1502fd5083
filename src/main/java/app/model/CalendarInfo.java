/*
 * Serializable record that names a calendar and its creator, with a generation time string and
 * integer concentration, start, end and white-list types.
 */
package app.model;

import java.io.Serializable;

public class CalendarInfo implements Serializable {
  public String rid;
  public String cal_id;
  public String cal_title;
  public String cal_creator;
  public String gen_time;
  public String uid;
  public int concentration;
  public int startType;
  public int endType;
  public int whiteListType;
}

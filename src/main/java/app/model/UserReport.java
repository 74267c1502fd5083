/*
 * Serializable pairing of a user id with that user's calendar info reports.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class UserReport implements Serializable{
  public String uid;
  public List<CalendarInfo> reports;
}

/*
 * Serializable calendar entry with times, text, location, reminder, repeat code and attendee
 * lists. repeat starts as N and both lists start empty.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarEvent implements Serializable {
  public long id;
  public long start;
  public long end;
  public long finish;
  public String title;
  public String content;
  public String loc_name;
  public String loc;
  public boolean remind;
  public int minute_before;
  public String repeat = "N";
  public List<String> users = new ArrayList<>();
  public List<String> students = new ArrayList<>();
  public boolean all_day;

  public int type = 0;

  public String group_id;

  public boolean checked;

  public CalendarEvent() {

  }

  /**
   * Copies every field except start, end and finish, which stay 0. users and students are shared
   * with other, not copied, so editing one list changes both.
   */
  public CalendarEvent(final CalendarEvent other) {
    id = other.id;
    title = other.title;
    content = other.content;
    all_day = other.all_day;
    group_id = other.group_id;
    checked = other.checked;
    users = other.users;
    students = other.students;
    minute_before = other.minute_before;
    remind = other.remind;
    repeat = other.repeat;
    loc = other.loc;
    loc_name = other.loc_name;
    type = other.type;
  }

  @Override
  public boolean equals(final Object o) {
    // Equality is by id, but an id of 0 matches only the same instance.
    return o == this || id != 0 && o instanceof CalendarEvent && ((CalendarEvent) o).id == id;
  }
}

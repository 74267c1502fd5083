/*
 * Two in-memory maps keyed by string, one to calendar events and one to lists of strings, both
 * created empty.
 */
package app.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarCache {

  public final Map<String, CalendarEvent> calendars;

  public final Map<String, List<String>> users;

  public CalendarCache() {
    users = new HashMap<>();
    calendars = new HashMap<>();
  }
}

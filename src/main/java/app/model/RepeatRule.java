/*
 * Lookup tables that pair repeat codes and reminder minute values with list indexes, plus a
 * content string.
 */
package app.model;

public class RepeatRule {
  public static String[] repeatCodes = new String[] {
      "N", "D", "W", "M", "Y"
  };
  public static int[] reminderMinutes = new int[] {
      -1, 0, 15, 60, 24 * 60, 2 * 24 * 60, 7 * 24 * 60
  };

  /**
   * Unknown values fall back to index 0. For example, 60 gives 3, 1440 gives 4 and 30 gives 0.
   */
  public static int reminderIndex(final int minutes) {
    for (int i=0; i < reminderMinutes.length; i++) {
      if (minutes == reminderMinutes[i]) {
        return i;
      }
    }
    return 0;
  }

  public static int repeatIndex(final String code) {
    for (int i=0; i < repeatCodes.length; i++) {
      // Codes compare case-sensitively; a null or unknown code returns 0, the N entry.
      if (repeatCodes[i].equals(code)) {
        return i;
      }
    }
    return 0;
  }

  public String content;

  public RepeatRule(final String content) {
    this.content = content;
  }
}

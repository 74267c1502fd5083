package app.model;

import java.util.Objects;

public class CareRelation {
  public String care_id;
  public String user_id;
  public String group_id;
  public String name;
  public long since;
  public int role;
  public int code;
  public boolean set_top;
  public boolean allow_lbs = true;

  /**
   * groudId fills group_id. role starts at 9 and allow_lbs at true.
   */
  public CareRelation(final String userId, final String groudId) {
    user_id = userId;
    group_id = groudId;
    role = 9;
  }

  @Override
  public boolean equals(final Object o) {
    // Equal when both user_id and care_id match; user_id must be non-null on this instance, and
    // care_id, null until the server gives one, matches another null care_id.
    return o == this ||
           o instanceof CareRelation &&
           user_id.equals(((CareRelation) o).user_id) &&
           Objects.equals(care_id, ((CareRelation) o).care_id);
  }
}

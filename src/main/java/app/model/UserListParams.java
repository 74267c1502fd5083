package app.model;

import d.e.b.b0.b;

/**
 * Holds either a string of user ids or an array of members. The single-argument constructor fills
 * only userIds.
 */
public class UserListParams {
  @b("-")
  public String userIds;

  public String name;

  @b("+")
  public GroupMember[] userList;

  public UserListParams() {

  }

  public UserListParams(final String userIds) {
    this.userIds = userIds;
  }
}

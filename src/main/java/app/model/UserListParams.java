/*
 * Request body that puts the user id string under JSON key - and the member array under key +,
 * plus a name.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class UserListParams {
  @SerializedName("-")
  public String userIds;

  public String name;

  @SerializedName("+")
  public GroupMember[] userList;

  public UserListParams() {

  }

  public UserListParams(final String userIds) {
    this.userIds = userIds;
  }
}

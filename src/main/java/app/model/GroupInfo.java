/*
 * Serializable group with an id, name, description and member list. Equality and hashing both use
 * id.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupInfo implements Serializable{
  /**
   * Defaults to the empty string, so two groups that were never given an id are equal.
   */
  public String id = "";
  public String name;
  public String desc = "";
  public String careUserId;

  public final List<GroupMember> members = new ArrayList<>();

  public GroupInfo() {
  }

  public GroupInfo(final String name) {
    this.name = name;
  }

  public GroupInfo(final String name, final String id) {
    this.name = name;
    this.id = id;
  }

  public int indexOfMember(final String uid) {
    for (int i=0; i < members.size(); i++) {
      // uid must be non-null, while a member with a null uid simply does not match. Returns the
      // first match, or -1.
      if (uid.equals(members.get(i).uid)) {
        return i;
      }
    }
    return -1;
  }

  public GroupMember removeMember(final String uid) {
    final int index = indexOfMember(uid);
    if (index != -1) {
      // Removes only the first member with that uid; returns null when none matches.
      return members.remove(index);
    }
    return null;
  }

  @Override
  public boolean equals(final Object o) {
    return o == this ||
           o instanceof GroupInfo && id != null && id.equals(((GroupInfo)o).id);
  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : super.hashCode();
  }
}

/*
 * Pairs a group id with a data string.
 */
package app.model;

public class GroupData {
  public String gid;
  public String data;

  public GroupData() {

  }

  public GroupData(final String gid, final String data) {
    this.gid = gid;
    this.data = data;
  }
}

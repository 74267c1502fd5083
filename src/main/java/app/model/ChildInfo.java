/*
 * Child entry with an id, nickname, integer type and age.
 */
package app.model;

public class ChildInfo {
  public String childId;
  public String nick;
  public int type;
  public int age;
}

/*
 * Pairs an integer type with an integer value.
 */
package app.model;

public class TypedValue2 {
  public int type;

  public int value;

  public TypedValue2() {

  }

  public TypedValue2(final int type, final int value) {
    this.type = type;
    this.value = value;
  }
}

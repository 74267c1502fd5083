/*
 * Mutable box around a single int index, set at construction.
 */
package app.model;

public class PositionHolder {
  public int index;

  public PositionHolder(final int index) {
    this.index = index;
  }
}

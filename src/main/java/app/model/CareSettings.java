/*
 * Holds a single auto_care flag, set through the constructor.
 */
package app.model;

public class CareSettings {

  public boolean auto_care;

  public CareSettings(final boolean autoCare) {
    auto_care = autoCare;
  }
}

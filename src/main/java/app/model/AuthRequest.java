/*
 * Login request body with a fixed code and password. The constructor that takes an int sets type
 * directly and leaves vrc null; the one that takes a vrc string sets type to 4.
 */
package app.model;

public class AuthRequest {
  public final String code;

  public final String password;

  public String vrc;

  public int type;

  public String name;

  public AuthRequest(final String code,
                     final String password,
                     final int type) {
    this.code = code;
    this.password = password;
    this.type = type;
  }

  public AuthRequest(final String code,
                     final String password,
                     final String vrc) {
    this.code = code;
    this.password = password;
    this.vrc = vrc;
    type = 4;
  }
}

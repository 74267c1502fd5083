package app.model;

/**
 * Access and refresh keys for a user, with expiry data. toString prints every field under the
 * label UserToken.
 */
public class AuthToken {
  /**
   * The user id.
   */
  public String userId;

  /**
   * The access token.
   */
  public String access_key;

  /**
   * The token to get a new access token.
   */
  public String refresh_key;

  public long expires_in;

  public long update_time;

  public AuthToken() {

  }

  @Override public String toString() {
    return "UserToken{" + "userId=" + userId + "; access_key=" +
           access_key + "; refresh_key=" +
           refresh_key + "; expires_in=" +
           expires_in + "; update_time=" +
           update_time + '}';
  }
}

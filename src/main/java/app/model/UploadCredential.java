/*
 * Upload credential with a file id, expiry time, token and URL strings.
 */
package app.model;

public class UploadCredential {
  public long fid;
  public long expiredTime;
  public String token;
  public String p;
  public String imgu;
  public String url;
}

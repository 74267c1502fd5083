/*
 * Three permission flags, allowSendMsg, allowViewTweet and allowViewLbs, each set from the
 * matching constructor argument.
 */
package app.model;

public class PrivacySettings {
  public boolean allowSendMsg;

  public boolean allowViewTweet;

  public boolean allowViewLbs;

  public PrivacySettings(final boolean allowSendMsg,
                         final boolean allowViewTweet,
                         final boolean allowViewLbs) {
    this.allowSendMsg = allowSendMsg;
    this.allowViewTweet = allowViewTweet;
    this.allowViewLbs = allowViewLbs;
  }
}

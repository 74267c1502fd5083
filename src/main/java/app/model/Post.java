/*
 * Serializable post with content, mention list, poster, favourite value and since time. The
 * constructor creates empty content and an empty mention list.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Post implements Serializable{
  public final PostContent data;
  public final List<String> mentions;
  public String id;
  public String poster;
  public String sourceId;
  public int favourite;
  public long since;

  public Post() {
    data = new PostContent();
    mentions = new ArrayList<>();
  }
}

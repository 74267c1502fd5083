/*
 * Serializable media entry with an id, icon, name, duration and like count.
 */
package app.model;

import java.io.Serializable;

public class MediaItem implements Serializable {
  public String id;
  public String icon;
  public String name;
  public long duration;
  public int like;

  public MediaItem() {

  }
}

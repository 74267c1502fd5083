/*
 * Wraps a list of media items under the data key.
 */
package app.model;

import java.util.List;

public class MediaList {
  public List<MediaItem> data;
}

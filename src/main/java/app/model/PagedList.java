/*
 * Page number, size and posts; the constructor creates an empty post list.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class PagedList {
  public int page;

  public int size;

  public final List<Post> data;

  public PagedList() {
    data = new ArrayList<>();
  }

}

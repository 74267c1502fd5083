/*
 * One page of app usage records with a total count.
 */
package app.model;

import java.util.List;

public class PageResult {
  public List<AppUsageRecord> data;

  public long count;

  public PageResult() {
  }
}

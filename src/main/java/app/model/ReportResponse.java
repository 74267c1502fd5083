/*
 * Serializable wrapper for a list of user reports under the data key.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class ReportResponse implements Serializable {

  public List<UserReport> data;
}

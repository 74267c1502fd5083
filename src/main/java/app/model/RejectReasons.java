/*
 * Serializable list of integer reason codes, created empty.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RejectReasons implements Serializable {
  public final List<Integer> reason;

  public RejectReasons() {
    reason = new ArrayList<>();
  }
}

/*
 * Track segments plus next and maxdays values; the list starts empty and is never replaced.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class Schedule {
    public final List<TrackSegment> data = new ArrayList<TrackSegment>();
	public int next;
    public int maxdays;
}

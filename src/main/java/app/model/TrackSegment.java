/*
 * Serializable track segment holding its points with start and end times and addresses, read from
 * st, et, saddr and eaddr. loaded is transient, so it is never serialized and comes back false
 * after deserialization.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹对象.
 */
public class TrackSegment implements Serializable {
	public final List<GeoPoint> data = new ArrayList<GeoPoint>();
	public transient boolean loaded = false;

	public int type;
	@SerializedName("st")
	public long startTime;
	@SerializedName("et")
	public long endTime;
	public long elapsed;
	@SerializedName("saddr")
	public String startAddr;
	@SerializedName("eaddr")
	public String endAddr;
}

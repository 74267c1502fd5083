/*
 * Timestamped position record; Gson reads type from p, longitude from lnt, latitude from lat and
 * radius from r; type starts at -1.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GeoPoint implements Serializable {

	public long time;
	@SerializedName("p")
	public int type = -1;
	@SerializedName("lnt")
	public double longitude;
	@SerializedName("lat")
	public double latitude;
	@SerializedName("r")
	public double radius;

}

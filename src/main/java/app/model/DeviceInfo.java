/*
 * Device details received as a record; addr is filled from the key addrtype and every other field
 * binds under its own name.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * 设备信息对象
 */
public class DeviceInfo {
    public String uid;
    public String id;
    public long areaid;
    public String site;
    public String city;
    public String rsite;
    public String name;
    public String alias;
    public String device;
    @SerializedName("addrtype")
    public int addr;
    public int ost;
    public double lnt;
    public double lat;
    public long updated;
    public int p;
    public boolean online;
    public boolean locked;
    public long ft;
}

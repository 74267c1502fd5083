/*
 * Serializable device place record whose equality rests only on its id.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Device implements Serializable {

    public long id;
    public String uid;
    public String site;
    public String rsite;
    public String alias;
    public int radius;
    public int p = -1;
    public long since;
    public Double[] coordinates;
    /**
     * 地址类型
     */
    @SerializedName("addrtype")
    public int addr = -1;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // An id of 0 never matches, so two unsaved records are equal only when they are the same
        // object.
        return id != 0 && (obj instanceof Device) && ((Device) obj).id == id;
    }

    public Device() {
    }

    /**
     * Starts a new record with id 0, so it equals nothing but itself until an id is assigned.
     */
    public Device(int addr, String currentUid) {
        this.addr = addr;
        uid = currentUid;
    }
}

/*
 * Serializable lock and connection state; battery starts at 0 and network at -1.
 */
package app.model;

import java.io.Serializable;

public class LockState implements Serializable {
    public String id;
    public String name;
    public boolean online;
    public boolean locked;
    public String lockPwd;
    public int battery = 0;
    public long autoUnlock;
    public int network = -1;
    public int reason;
    public long logout;
}

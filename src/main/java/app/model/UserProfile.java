/*
 * User profile identified by uid, read from JSON key id, with names, avatar, VIP data, type and
 * lists of thumbs and devices. equals and hashCode both use uid, so profiles with the same uid are
 * interchangeable in sets and lists; a null uid matches only the same instance.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class UserProfile {
  @SerializedName("id")
  public String uid;
  public String sg;
  public String firstName;
  public String lastName;
  public String name;
  public String avatar;
  public String birthday;
  public long vipExpireTime;
  public int vipLevel;
  public int gender;
  public long version;
  /**
   * flag starts at 2 and type at 0. With type 0, isParent, isChild and isElder are all
   * false.
   */
  public int flag = 2;
  public final List<String> thumbs;
  public final List<DeviceInfo> devices;
  public int type = 0;

  /**
   * Static, so one access key and one current uid are shared by the whole process; both start
   * empty.
   */
  public static String accessKey = "";
  public static String currentUid = "";

  /**
   * Both fields are transient, so Gson skips loadState and changed.
   */
  public transient int loadState;

  public transient boolean changed;

  public UserProfile() {
    thumbs = new ArrayList<>();
    devices = new ArrayList<>();
  }

  public UserProfile(final String uid) {
    this();
    this.uid = uid;
  }

  /**
   * type values 1, 2 and 3 answer isParent, isChild and isElder.
   */
  public boolean isChild() {
    return type == 2;
  }

  public boolean isElder() {
    return type == 3;
  }

  public boolean isParent() {
    return type == 1;
  }

  public boolean isVip() {
    // Any positive vipExpireTime counts; the value is not compared with the current time.
    return vipExpireTime > 0;
  }

  @Override
  public boolean equals(final Object o) {
    return o == this ||
           uid != null && o instanceof UserProfile && uid.equals(((UserProfile)o).uid);
  }

  @Override
  public int hashCode() {
    return uid != null ? uid.hashCode() : super.hashCode();
  }
}

/*
 * Groups download tasks under a pair of keys. equals needs groupKey and subKey to be non-null on
 * the receiver and to match, while the hash uses groupKey alone, so equal groups always hash
 * alike.
 */
package app.download;

import java.util.LinkedList;
import java.util.List;

/**
 * 下载任务分组
 */
public class DownloadGroup {
    public String groupKey;
    public String subKey;
    public int net = 0;
    public List<DownloadTask> tasks = new LinkedList();

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj == null) {
            return false;
        } else if(DownloadGroup.class != obj.getClass()) {
            return false;
        } else {
            DownloadGroup other = (DownloadGroup)obj;
            if(this.groupKey == null) {
                return false;
            } else if(!this.groupKey.equals(other.groupKey)) {
                return false;
            } else if(this.subKey == null) {
                return false;
            } else {
                return this.subKey.equals(other.subKey);
            }
        }
    }

    @Override
    public int hashCode() {
        // Groups with the same groupKey but different subKeys share a hash and are told apart by
        // equals; a null groupKey gives 31.
        return 31 + (this.groupKey == null?0:this.groupKey.hashCode());
    }

}

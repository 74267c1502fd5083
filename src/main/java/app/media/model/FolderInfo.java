/*
 * Holds one media folder: its path, display name, cover item and the images inside it. Two
 * instances are equal when their paths match ignoring case.
 */
package app.media.model;

import java.util.List;

public class FolderInfo {
    /**
     * 文件夹 路径
     */
    public String path;

    /**
     * 封面
     */
    public MediaItem cover;

    /**
     * 文件夹名
     */
    public String name;

    /**
     * 文件夹下的 images
     */
    public List<MediaItem> images;

    @Override
    public boolean equals(Object o) {
        try {
            FolderInfo other = (FolderInfo) o;
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}

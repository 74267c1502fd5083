/*
 * Describes one media file by path, name, modification time and id, with a selection flag. Sorting
 * puts the newest items first, and equality compares paths ignoring case.
 */
package app.media.model;

public class MediaItem implements Comparable {
    /**
     * MediaItem path
     */
    public String path;
    public long time;
    /**
     * MediaItem id
     */
    public long id;

    /**
     * MediaItem name
     */
    public String name;
    public boolean isSelect = false;

    public MediaItem(String path, String name, long lastModified) {
        this.path = path;
        this.name = name;
        this.time = lastModified;

    }

    /**
     * Returns the sign of other.time minus this.time rather than casting the long difference to
     * int. For example, with this at 100 and other at 200 the difference is 100 and the result is
     * 1, so the newer item sorts first.
     */
    @Override
    public int compareTo(Object o) {
        long dis = ((MediaItem) o).time - time;
        return dis > 0 ? 1 : dis < 0 ? -1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        try {
            MediaItem other = (MediaItem) o;
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}

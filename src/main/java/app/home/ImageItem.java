/*
 * Holds one image entry: a label and an image resource id.
 */
package app.home;

public class ImageItem {
    public String label;
    public int iconRes;

    public ImageItem(String label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }
}

/*
 * Base for runnable image jobs tied to an ImageView that is held weakly, so a queued task does not
 * keep the view alive. Two tasks count as equal only while both still point to the same live view,
 * so a queue can spot a task for a view that is already waiting. The hash is the view's hash, or
 * fallbackKey once the view is gone.
 */
package app.media.cache;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

public abstract class ImageTask implements Runnable {
    public WeakReference<ImageView> imageRef = new WeakReference<ImageView>(null);
    public int fallbackKey;

    public ImageTask(String localName, String localMd5, ImageView imageView, int fallbackKey) {
        imageRef = new WeakReference<ImageView>(imageView);
        this.fallbackKey = fallbackKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageTask)) {
            return false;
        }
        ImageTask task = (ImageTask) o;
        ImageView iv1 = imageRef.get();
        ImageView iv2 = task.imageRef.get();

        // Requires a live view, so once its view is collected a task equals no other task.
        if (iv1 != null && iv1 == iv2) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        ImageView iv = imageRef.get();
        if (iv != null) {
            return iv.hashCode();
        } else {
            return fallbackKey;
        }
    }

    @Override
    public void run() {
        ImageView imageView = imageRef.get();
        if (imageView == null) {
            return;
        }
        ImageTag tag = (ImageTag) imageView.getTag();
        if (tag != null && fallbackKey != 0) {
        }
    }

}

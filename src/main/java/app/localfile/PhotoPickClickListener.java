/*
 * Opens the photo preview on the currently selected photos, starting at the first one.
 */
package app.localfile;

import android.view.View;

import com.brivanix.kuaibao.localfile.ResourcesActivity;

import app.core.AppContext;
import app.widget.AppCache;
import app.widget.PhotoPreviewIntent;

public class PhotoPickClickListener implements View.OnClickListener {

    public final ResourcesActivity activity;

    public PhotoPickClickListener(ResourcesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PhotoPreviewIntent intent = new PhotoPreviewIntent(AppContext.instance.application);
        int currentItem = 0;
        intent.putExtra("extra_current_item", currentItem);
        intent.putExtra("max_selected_photo", activity.maxSelectCount);
        // selectedPaths is passed twice, under the "photos" cache key and as an intent extra;
        // ResourcesItemListener instead caches all imagePaths under the same key.
        AppCache.getInstance().put("photos", activity.selectedPaths);
        intent.putStringArrayListExtra("extra_selected_photos", activity.selectedPaths);
        intent.putExtra("skip_code", 1000);

        // Request code 99 is the same one ResourcesItemListener uses for its preview.
        activity.startActivityForResult(intent, 99);
    }

}

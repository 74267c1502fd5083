/*
 * Reacts to grid events from the image picker: action 1 opens the photo preview at the tapped
 * position, and action 3 toggles the tapped item's selection. Selection is kept in two places, the
 * path in activity.selectedPaths and isSelect on the MediaItem. Both are changed together before
 * the grid cell is redrawn.
 */
package app.localfile;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.localfile.ResourcesActivity;

import app.adapter.ItemEventListener;
import app.util2.AppUtils;
import app.core.AppContext;
import app.media.model.MediaItem;
import app.widget.AppCache;
import app.widget.PhotoPreviewIntent;

public class ResourcesItemListener implements ItemEventListener {

    public final ResourcesActivity activity;

    public ResourcesItemListener(ResourcesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemEvent(int action, int position, Object data) {
        switch (action) {
            case 1:
                if(data instanceof MediaItem) {
                    PhotoPreviewIntent intent = new PhotoPreviewIntent(AppContext.instance.application);
                    intent.putExtra("extra_current_item", position);
                    intent.putExtra("max_selected_photo", activity.maxSelectCount);
                    // The preview gets every path in the current grid under "photos", so
                    // extra_current_item indexes into that list, while the extra carries only the
                    // selected paths.
                    AppCache.getInstance().put("photos", activity.imagePaths);
                    intent.putStringArrayListExtra("extra_selected_photos", activity.selectedPaths);
                    intent.putExtra("skip_code", 1000);
                    intent.putExtra("hide_code", Boolean.FALSE);

                    activity.startActivityForResult(intent, 99);
                }
                break;
            case 3:
                if(data instanceof MediaItem) {
                    MediaItem imageMediaItem = (MediaItem) data;
                    String path = imageMediaItem.path;
                    if(!activity.selectedPaths.contains(path)) {
                        int selectCount = activity.selectedPaths.size();
                        // The cap applies only to adding. With maxSelectCount 9 and nine paths
                        // selected, a tenth tap shows a toast and returns before
                        // onSelectionChanged. Removing is never limited.
                        if(selectCount >= activity.maxSelectCount) {
                            AppUtils.showShortToast(R.string.msg_amount_limit);
                            return;
                        } else {
                            activity.selectedPaths.add(path);
                            imageMediaItem.isSelect = true;
                            activity.imageAdapter.updateItem(imageMediaItem);
                        }
                    } else {
                        activity.selectedPaths.remove(path);
                        imageMediaItem.isSelect = false;
                        activity.imageAdapter.updateItem(imageMediaItem);
                    }
                    activity.onSelectionChanged();
                }
                break;
        }
    }
}

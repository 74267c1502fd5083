/*
 * Handles a tap in the folder popup list. It moves the selection indicator at once, then after 100
 * ms closes the popup and switches the image grid. Position 0 reloads all images by restarting
 * loader 0 with the activity's loaderCallbacks; any other position shows that folder's images and
 * rebuilds activity.imagePaths from them. Both paths then scroll the grid back to the top.
 */
package app.localfile;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.localfile.ResourcesActivity;

import app.media.model.FolderInfo;
import app.media.model.MediaItem;

public class FolderItemClickListener implements
        AdapterView.OnItemClickListener {

    public final ResourcesActivity activity;

    public FolderItemClickListener(ResourcesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, final int position, long id) {
        if(activity.folderAdapter.selectedIndex != position) {
            activity.folderAdapter.selectedIndex = position;
            activity.folderAdapter.notifyDataSetChanged();
        }

        // The Handler is tied to the looper of the thread that delivers the click, so the delayed
        // work runs on that same thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.folderPopup.dismiss();
                if (position == 0) {
                    activity.foldersLoaded = false;
                    androidx.loader.app.LoaderManager loaderManager = androidx.loader.app.LoaderManager.getInstance(activity);
                    // restart loader 0 with the activity's callbacks
                    loaderManager.restartLoader(0, null, activity.loaderCallbacks);
                    activity.folderNameView.setText(R.string.all_image);
                } else {
                    // imagePaths is emptied first and then refilled from the chosen folder, so it
                    // holds only that folder's paths.
                    activity.imagePaths.clear();
                    // getItem shifts by one, so popup position p maps to folders.get(p - 1).
                    FolderInfo folder = (FolderInfo) (adapterView.getAdapter()
                            .getItem(position));
                    if (null != folder) {
                        activity.imageAdapter.setItems(folder.images);
                        activity.folderNameView.setText(folder.name);
                        if(activity.selectedPaths != null){
                            activity.selectedPaths.size();
                        }
                    }
                    for (MediaItem imageMediaItem:folder.images) {
                        activity.imagePaths.add(imageMediaItem.path);
                    }
                }
                activity.imageListView.smoothScrollToPosition(0);
            }
        }, 100);
    }
}

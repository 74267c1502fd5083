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

        // The Handler uses the calling thread's looper. The popup dismissal and list switch run
        // 100 ms after the indicator refresh above.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.folderPopup.dismiss();
                // Row 0 reloads all images through loader 0 with the activity's callbacks instead
                // of using a folder's list. foldersLoaded is cleared first.
                if (position == 0) {
                    activity.foldersLoaded = false;
                    c.o.a.a loaderManager = c.o.a.a.b(activity);
                    c.o.a.a.a_2 callback = activity.loaderCallbacks;
                    // restart loader 0 with the activity's callbacks
                    c.o.a.b loaderManagerImpl = (c.o.a.b) loaderManager;
                    // These are the same guards LoaderManager.restartLoader applies: it cannot run
                    // while a loader is being created and must run on the main thread.
                    if (loaderManagerImpl.b_3.d) {
                        throw new IllegalStateException("Called while creating a loader");
                    }
                    if (Looper.getMainLooper() != Looper.myLooper()) {
                        throw new IllegalStateException("restartLoader must be called on the main thread");
                    }
                    c.o.a.b.a loaderInfo = loaderManagerImpl.b_3.c.e(0, null);
                    loaderManagerImpl.c(0, null, callback, loaderInfo != null ? loaderInfo.i(false) : null);
                    activity.folderNameView.setText(R.string.all_image);
                } else {
                    // imagePaths is rebuilt from the chosen folder so that preview positions line
                    // up with the adapter's items.
                    activity.imagePaths.clear();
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
                activity.imageListView.l0(0);
            }
        }, 100);
    }
}

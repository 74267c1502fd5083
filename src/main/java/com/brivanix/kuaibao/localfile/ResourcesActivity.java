/*
 * Loads every external image with a CursorLoader, newest first. onLoadFinished then rebuilds the
 * grid items, the parallel imagePaths list and, on the first full load, the folder list grouped by
 * parent directory. The selection lives in selectedPaths, which the item and preview listeners
 * change and onSelectionChanged reflects in the done and preview controls; a reload re-marks the
 * new items from it. A preview answer on request 99 replaces the selection and re-marks the
 * current grid.
 */
package com.brivanix.kuaibao.localfile;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.base.BaseActivity;
import app.localfile.FolderAdapter;
import app.localfile.FolderItemClickListener;
import app.localfile.ImageSelectAdapter;
import app.localfile.PhotoPickClickListener;
import app.localfile.ResourcesItemListener;
import app.media.model.FolderInfo;
import app.media.model.MediaItem;

/**
 * Picks up to "max_selected_photo" pictures (9 by default) from MediaStore, newest first, all of
 * them or one folder's. Done returns the chosen paths under "preview_result"; a tap on a picture
 * previews them all, and the preview's selection comes back here.
 */
public class ResourcesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read from the intent; onSelectionChanged shows it as the number after the slash.
     */
    public int maxSelectCount;
    /**
     * The chosen paths; done returns this list as it is, and both reloads and preview results
     * re-mark grid items from it.
     */
    public ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * The paths shown in the grid, in its order.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ImageSelectAdapter imageAdapter;
    public FolderAdapter folderAdapter;
    public ListPopupWindow folderPopup;
    /**
     * False until the folders are built from a full load, and again while row 0 reloads them.
     */
    public boolean foldersLoaded;
    public LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = this;
    public TextView folderNameView;
    public RecyclerView imageListView;
    public TextView doneView;
    public View previewView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resources);
        maxSelectCount = getIntent().getIntExtra("max_selected_photo", 9);
        findViewById(R.id.back).setOnClickListener(this);
        doneView = findViewById(R.id.done);
        doneView.setOnClickListener(this);
        previewView = findViewById(R.id.preview);
        previewView.setOnClickListener(new PhotoPickClickListener(this));
        folderNameView = findViewById(R.id.folder_name);
        folderNameView.setOnClickListener(this);
        imageListView = findViewById(R.id.image_list);
        imageListView.setLayoutManager(new GridLayoutManager(this, 3));
        imageAdapter = new ImageSelectAdapter(new ResourcesItemListener(this));
        imageListView.setAdapter(imageAdapter);
        folderAdapter = new FolderAdapter(this);
        folderPopup = new ListPopupWindow(this);
        folderPopup.setAdapter(folderAdapter);
        folderPopup.setAnchorView(findViewById(R.id.bottom_bar));
        folderPopup.setModal(true);
        folderPopup.setOnItemClickListener(new FolderItemClickListener(this));
        // Called once before any load, so done and preview start in the empty state: plain label
        // and preview disabled.
        onSelectionChanged();
        // Loader id 0; onCreateLoader ignores the id, so this is a single query over all images.
        LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done) {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("preview_result", selectedPaths));
            finish();
        } else if (v.getId() == R.id.folder_name) {
            folderPopup.show();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Done shows the count against the limit, such as "Done(3/9)"; preview needs a selection.
     */
    public void onSelectionChanged() {
        if (selectedPaths.isEmpty()) {
            doneView.setText(R.string.done);
        } else {
            doneView.setText(getString(R.string.done) + "(" + selectedPaths.size() + "/" + maxSelectCount + ")");
        }
        previewView.setEnabled(!selectedPaths.isEmpty());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 99 is the preview; a cancel or missing data keeps the current selection.
        if (requestCode == 99 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> selected = data.getStringArrayListExtra("preview_result");
            // The preview's list replaces the selection wholesale, then every shown item is
            // re-marked from it, so items dropped in the preview are unselected here too.
            selectedPaths.clear();
            selectedPaths.addAll(selected);
            for (Object item : imageAdapter.items) {
                ((MediaItem) item).isSelect = selectedPaths.contains(((MediaItem) item).path);
            }
            imageAdapter.notifyDataSetChanged();
            onSelectionChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only path, display name and date added are queried, with no selection, in the column
        // order that onLoadFinished reads as indexes 0, 1 and 2.
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED};
        return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<MediaItem> images = new ArrayList<>();
        Map<String, FolderInfo> folders = new LinkedHashMap<>();
        // A loader can hand back a cursor that was already read, so it is rewound before the loop;
        // without this, later deliveries would show nothing.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            MediaItem image = new MediaItem(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
            images.add(image);
            // Images are grouped by parent directory path. The linked map keeps folders in
            // first-seen order, so with the newest-first query each folder's cover is its newest
            // image and folders are ordered by their newest image.
            File dir = new File(image.path).getParentFile();
            FolderInfo folder = folders.get(dir.getPath());
            if (folder == null) {
                folder = new FolderInfo();
                folder.path = dir.getPath();
                folder.name = dir.getName();
                folder.cover = image;
                folder.images = new ArrayList<>();
                folders.put(folder.path, folder);
            }
            folder.images.add(image);
        }
        // Once the flag is set, later loads refresh the grid but leave the folder list as it was
        // built.
        if (!foldersLoaded) {
            folderAdapter.folders = new ArrayList<>(folders.values());
            folderAdapter.notifyDataSetChanged();
            foldersLoaded = true;
        }
        imagePaths.clear();
        for (MediaItem image : images) {
            imagePaths.add(image.path);
        }
        // imagePaths is refilled in the same order as the grid items, so one grid position indexes
        // both.
        imageAdapter.setItems(images);
        // Reapplies the current selection to the fresh items, so a reload keeps earlier picks
        // marked.
        imageAdapter.selectPaths(selectedPaths);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}

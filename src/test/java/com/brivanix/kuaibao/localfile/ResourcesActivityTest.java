/*
 * Tests the picture picker ResourcesActivity over two images registered in MediaStoreProvider,
 * each in its own folder under a temporary root. setUp registers a Camera picture with date_added
 * 200 and a Screenshots picture with date_added 100. open starts the picker with a selection limit
 * and waits until both pictures are listed. The tests cover folder filtering, the selection limit
 * and the result returned by done, and the round trip through PhotoPreviewActivity, whose result
 * the picker takes over as its selection.
 */
package com.brivanix.kuaibao.localfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.msg.PhotoPreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import app.localfile.MediaStoreProvider;
import app.media.model.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class ResourcesActivityTest {
    Application app;
    File camera;
    File screenshots;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File root = Files.createTempDirectory("dcim").toFile();
        // The higher date_added makes the Camera picture the newer one, and it is expected first
        // in imagePaths.
        camera = picture(new File(root, "Camera/a.jpg"), 200);
        screenshots = picture(new File(root, "Screenshots/b.jpg"), 100);
    }

    File picture(File file, long added) throws Exception {
        file.getParentFile().mkdirs();
        // A few bytes are written so that the file exists on disk where the row's path points.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("date_added", added);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    ResourcesActivity open(int max) throws Exception {
        Intent intent = new Intent(app, ResourcesActivity.class).putExtra("max_selected_photo", max);
        ResourcesActivity activity = Robolectric.buildActivity(ResourcesActivity.class, intent).setup().get();
        // Images load off the main thread; the loop idles up to 250 times at 20 ms until both
        // pictures are in the adapter.
        for (int i = 0; i < 250 && activity.imageAdapter.getItemCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void picturesAreListedByFolderAndTheChosenOneIsReturned() throws Exception {
        ResourcesActivity activity = open(1);
        assertEquals(Arrays.asList(camera.getPath(), screenshots.getPath()), activity.imagePaths);
        assertEquals(3, activity.folderAdapter.getCount()); // all pictures, Camera, Screenshots

        activity.findViewById(R.id.folder_name).performClick();
        ListView folders = activity.folderPopup.getListView();
        // Position 2 is Screenshots, after the all-pictures entry and Camera; the id passed is the
        // same number.
        folders.performItemClick(null, 2, 2);
        // Advancing the main looper 100 ms lets the posted folder change finish before imagePaths
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Collections.singletonList(screenshots.getPath()), activity.imagePaths);
        assertEquals("Screenshots", activity.folderNameView.getText().toString());

        // onItemEvent with 3 on item 0 selects the one picture the Screenshots folder holds.
        activity.imageAdapter.onItemEvent(3, 0, activity.imageAdapter.getItem(0));
        // This tries the first picture of the all-pictures folder, the Camera one; with
        // max_selected_photo 1 it is refused and only the screenshot stays selected.
        activity.imageAdapter.onItemEvent(3, 0, activity.folderAdapter.folders.get(0).images.get(0));
        assertEquals(Collections.singletonList(screenshots.getPath()), activity.selectedPaths); // at the limit of 1
        // The done button shows the selected count over the limit, here 1 of 1.
        assertEquals("Done(1/1)", ((android.widget.TextView) activity.findViewById(R.id.done)).getText().toString());

        // Done returns the selection under preview_result with RESULT_OK.
        activity.findViewById(R.id.done).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Collections.singletonList(screenshots.getPath()), shadow.getResultIntent().getStringArrayListExtra("preview_result"));
    }

    @Test
    public void aPictureSelectedInThePreviewComesBackToThePicker() throws Exception {
        ResourcesActivity activity = open(9);
        // Event type 1 on row 1 opens the preview at that position instead of selecting; row 1 is
        // the older screenshot.
        activity.imageAdapter.onItemEvent(1, 1, activity.imageAdapter.getItem(1));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The picker asks for the preview with request code 99, and the relay below must pass the
        // same intent so the result is matched to that request.
        assertEquals(99, started.requestCode);

        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, started.intent).setup().get();
        // The preview opens on the tapped position.
        assertEquals(1, preview.viewPager.getCurrentItem());
        // the current page is the first one the pager adds
        preview.viewPager.getChildAt(0).findViewById(R.id.previe_select).performClick();
        // The right text view confirms, and the preview returns its selected paths.
        preview.findViewById(R.id.right_text_view).performClick();
        ShadowActivity shadow = shadowOf(preview);
        assertEquals(Collections.singletonList(screenshots.getPath()), shadow.getResultIntent().getStringArrayListExtra("preview_result"));

        // Relayed by hand; the picker takes over the preview's list as its selection and marks the
        // matching adapter item as selected.
        shadowOf(activity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(Collections.singletonList(screenshots.getPath()), activity.selectedPaths);
        assertTrue(((MediaItem) activity.imageAdapter.getItem(1)).isSelect);
    }
}

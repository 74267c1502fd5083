/*
 * Builds the camera and crop intents for the profile screen's avatar, writing both images to fixed
 * files in the app's cache directory. openPicker and onStoragePermissionGranted share
 * photoRequested: a photo request blocked by a missing permission is remembered and replayed when
 * the grant arrives. The screen's result handling passes the photo or picked image to startCrop,
 * whose output lands in cropFile.
 */
package app.memo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import app.core.main.avatar.UploadObserver;
import app.util.AppHelper;
import app.util2.AppUtils;

/**
 * Where the profile screen's new avatar comes from: a photo from the camera (request 2) or a
 * picture from the documents (request 1, see ImagePickListener), then cut square by the system's
 * crop screen into cropFile (request 3), which the screen uploads.
 */
public class AvatarHelper {
    /**
     * Who hears how an avatar upload ended (ActivityDialogListener: the screen and its waiting
     * dialog).
     */
    public interface Listener {
    }

    public final Activity activity;
    public final File cameraFile;
    public final File cropFile;
    public UploadObserver uploadObserver;
    /**
     * A photo was asked for while a permission was missing: the grant takes it on.
     */
    public boolean photoRequested;

    public AvatarHelper(Activity activity) {
        this.activity = activity;
        // The names are fixed, so each new photo or crop overwrites the last one.
        cameraFile = new File(activity.getCacheDir(), "avatar_camera.jpg");
        cropFile = new File(activity.getCacheDir(), "avatar_crop.jpg");
    }

    /**
     * Opens the camera once it and the storage may be used; until then asks for them.
     */
    public void openPicker() {
        // Set before the checks, so a grant that arrives later finds it and calls openPicker
        // again.
        photoRequested = true;
        // && short-circuits: storage is asked for only once the camera check returns true.
        if (AppHelper.requestCameraPermission(activity) && AppHelper.requestStoragePermission(activity)) {
            photoRequested = false;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full photo to cameraFile through this uri; the write grant
            // lets the camera app do so.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(cameraFile));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, 2);
        }
    }

    public void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect with a 300 by 300 output gives a square avatar.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(cropFile));
        // Read access is for the source uri, write access for cropFile's uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 3);
    }

    public void onStoragePermissionGranted() {
        // Does nothing unless openPicker was blocked; openPicker clears the flag itself once the
        // camera opens.
        if (photoRequested) {
            openPicker();
        }
    }
}

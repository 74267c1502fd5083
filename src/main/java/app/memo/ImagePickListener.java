/*
 * Acts on a choice from an image source list for an AvatarHelper. The first option calls the
 * helper's openPicker. The second asks for storage permission and, when that call returns true,
 * opens the system document picker for images with request code 1, so the result returns to the
 * owner's activity.
 */
package app.memo;

import android.content.Intent;
import android.provider.MediaStore;

import app.adapter.ItemEventListener;
import app.media.PickOptions;
import app.util.AppHelper;

public final class ImagePickListener implements ItemEventListener {
    public final AvatarHelper owner;

    @Override
    public final void onItemEvent(int event, int position, Object data) {
            Integer[] options = PickOptions.options;
            // Compares by reference, so data must be the very Integer instance from
            // PickOptions.options; an equal but distinct Integer matches neither branch.
            if (data == options[0]) {
                owner.openPicker();
            } else if (data == options[1]) {
                // When this returns false, nothing is started from this click.
                if (AppHelper.requestStoragePermission(owner.activity)) {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    owner.activity.startActivityForResult(intent, 1);
                }
            }
    }

    public ImagePickListener(AvatarHelper owner) {
        this.owner = owner;
    }
}

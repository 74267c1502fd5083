/*
 * Extends File with the StorageVolume it lies on, fixed at construction; every File operation
 * still acts on the path alone.
 */
package app.core.storage;

import android.net.Uri;

import java.io.File;

/**
 * A file on a registered storage volume (AppUtils.resolveFile). Writers open it through the
 * content resolver with the Uri from toUri.
 */
public class VolumeFile extends File {
    public final StorageVolume volume;

    public VolumeFile(String path, StorageVolume volume) {
        super(path);
        this.volume = volume;
    }

    /**
     * The registry holds only volumes whose root is readable and writable, so a file Uri, which the
     * content resolver opens directly, reaches any file on them.
     */
    public static Uri toUri(StorageVolume volume, File file) {
        return Uri.fromFile(file);
    }
}

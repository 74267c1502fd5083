/*
 * Holds only the root path; getVolumeFor matches files against that string.
 */
package app.core.storage;

/**
 * A mounted storage volume that the app can write to directly, found by StorageRegistry.
 */
public class StorageVolume {
    /**
     * Absolute path of the volume root, such as /storage/emulated/0.
     */
    public final String path;

    public StorageVolume(String path) {
        this.path = path;
    }
}

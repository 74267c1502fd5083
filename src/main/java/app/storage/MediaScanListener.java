/*
 * Callback for StorageManager's scanner connection. Each time a scan completes, for any path, it
 * sets the reflected no-media flag back to true. Connecting needs no action.
 */
package app.storage;

import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
    public final StorageManager storageManager;

    public MediaScanListener(StorageManager manager) {
        storageManager = manager;
    }

    public void onMediaScannerConnected() {

    }

    public void onScanCompleted(String path, Uri uri) {
        StorageManager.setMediaScanNoMedia(storageManager.context, true);
    }
}

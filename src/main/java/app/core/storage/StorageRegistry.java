/*
 * A process-wide singleton from getInstance; init fills the list on the caller's thread and then
 * queues the receiver registration. Later mount broadcasts are handed to the single-thread
 * executor, which runs refresh and then sends the package-scoped change broadcast, so listeners
 * read the new list. Readers get copies through getVolumes or a lookup through getVolumeFor, both
 * under the registry's lock.
 */
package app.core.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import app.core.AppContext;
import app.util2.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The storage volumes the app can write to: primary external storage and the roots of the other
 * volumes that hold an app-specific files dir, each kept only if AppUtils.addIfWritable accepts it.
 * The list is refreshed when media is mounted or removed, and app.storage.StorageManager is then
 * told through the "com.brivanix.kuaiya.storage_changed" broadcast.
 */
public class StorageRegistry {
    public static final String ACTION_STORAGE_CHANGED = "com.brivanix.kuaiya.storage_changed";

    private static StorageRegistry instance;

    /**
     * Guarded by this registry.
     */
    public final List<StorageVolume> volumes = new ArrayList<>();
    public boolean receiverRegistered;
    /**
     * One thread, so receiver registration and refreshes never run at the same time.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // onReceive runs on the main thread, so the refresh and the broadcast are moved to the
            // executor.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    refresh();
                    // setPackage keeps the change broadcast inside this app.
                    context.sendBroadcast(new Intent(ACTION_STORAGE_CHANGED).setPackage(context.getPackageName()));
                }
            });
        }
    };

    public static synchronized StorageRegistry getInstance() {
        if (instance == null) {
            instance = new StorageRegistry();
        }
        return instance;
    }

    /**
     * Lists the volumes now, so callers can read them on return, and registers the mount receiver.
     */
    public void init() {
        refresh();
        executor.execute(new StorageReceiverTask(this));
    }

    /**
     * Enumerates the volumes again and replaces the list.
     */
    public void refresh() {
        // The new list is built without the lock and swapped in under it, so a reader never sees
        // it half filled.
        List<StorageVolume> found = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null) {
            AppUtils.addIfWritable(new StorageVolume(primary.getAbsolutePath()), found);
        }
        File[] dirs = AppContext.context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                // <volume root>/Android/data/<package>/files
                String path = dir.getAbsolutePath();
                // Example: /storage/emulated/0/Android/data/<package>/files gives the root
                // /storage/emulated/0; a path without the marker, or with it at position 0, is
                // skipped.
                int pos = path.indexOf("/Android/data/");
                if (pos > 0) {
                    AppUtils.addIfWritable(new StorageVolume(path.substring(0, pos)), found);
                }
            }
        }
        synchronized (this) {
            volumes.clear();
            volumes.addAll(found);
        }
    }

    public synchronized List<StorageVolume> getVolumes() {
        // A copy, so callers can iterate it without the lock while a refresh swaps the list.
        return new ArrayList<>(volumes);
    }

    /**
     * The registered volume whose root holds file (the deepest one if roots nest), or null.
     */
    public synchronized StorageVolume getVolumeFor(File file) {
        String path = file.getAbsolutePath();
        StorageVolume found = null;
        for (StorageVolume vol : volumes) {
            // The separator check keeps a root /storage/ab from claiming /storage/abc/x.
            if (path.equals(vol.path) || path.startsWith(vol.path + File.separator)) {
                // Example: with roots /storage and /storage/emulated/0, the file
                // /storage/emulated/0/a.jpg maps to the longer root.
                if (found == null || vol.path.length() > found.path.length()) {
                    found = vol;
                }
            }
        }
        return found;
    }
}

/*
 * Builds a filter for mount, unmount, removal, eject and bad-removal broadcasts and registers the
 * registry's receiver with the application context. It runs on the registry's single-thread
 * executor, which puts it in sequence with the receiver's refresh work.
 */
package app.core.storage;

import android.content.Intent;
import android.content.IntentFilter;

import app.core.AppContext;

/**
 * Registers the registry's media mount receiver, once, on the registry's executor.
 */
public final class StorageReceiverTask implements Runnable {
    public final StorageRegistry registry;

    public StorageReceiverTask(StorageRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void run() {
        // In the shown code the flag is read and set only here, on that one executor, so a second
        // task sees it and returns without registering twice.
        if (registry.receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry the volume as a file: Uri, which the filter must name.
        filter.addDataScheme("file");
        AppContext.context.registerReceiver(registry.receiver, filter);
        registry.receiverRegistered = true;
    }
}

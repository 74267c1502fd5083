/*
 * Runs startup work through the shared INSTANCE: starts the TransferManager singleton, then calls
 * StorageManager.getInstance() without using its result.
 */
package app.init;

import app.download.model.TransferManager;
import app.storage.StorageManager;

public final class StartupTask implements Runnable {
    public static final StartupTask INSTANCE = new StartupTask();
    @Override public final void run() {
        TransferManager.getInstance().start();
        StorageManager.getInstance();
    }
}

/*
 * Runs a non-insert write of the given values to the uri by calling the controller's writeRecord
 * directly on whichever thread runs this task, with no queueing.
 */
package app.download;

import android.content.ContentValues;
import android.net.Uri;

public class DbWriteTask implements Runnable {
   public final ManagerCallbacks owner;
   public final ContentValues values;
   public final Uri uri;

   public DbWriteTask(ManagerCallbacks owner, ContentValues values, Uri uri) {
      this.owner = owner;
      this.values = values;
      this.uri = uri;
   }

   @Override
   public void run() {
      this.owner.manager.service.writeRecord(this.values, this.uri, false);
   }
}

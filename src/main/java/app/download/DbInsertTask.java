/*
 * Queues a database insert for a background writer. run appends a WriteRecord marked as an insert
 * to the controller's pendingWrites while holding that list's lock, then wakes every thread
 * waiting on the controller's monitor.
 */
package app.download;

import android.content.ContentValues;
import android.net.Uri;

import app.db.DownloadController;

public class DbInsertTask implements Runnable {
   public final ManagerCallbacks owner;
   public final ContentValues values;
   public final Uri uri;
   public DbInsertTask(ManagerCallbacks owner, ContentValues values, Uri uri) {
      this.owner = owner;
      this.values = values;
      this.uri = uri;
   }

   @Override
   public void run() {
      DownloadController manager = owner.manager.service;
         synchronized(manager.pendingWrites) {
            DownloadController.WriteRecord record = manager.new WriteRecord();
            record.values = values;
            record.uri = uri;
            record.isInsert = true;
            manager.pendingWrites.addLast(record);
         }

         // The record is added before notifyAll, so a thread woken on the controller already finds
         // it in pendingWrites.
         synchronized(manager) {
            manager.notifyAll();

      }
   }

}

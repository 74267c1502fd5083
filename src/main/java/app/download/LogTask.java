package app.download;

import app.channel.DownloadTask;

import app.core.AppContext;

public class LogTask implements Runnable {
   public final DownloadTask source;
   public final String message;

   /**
    * The owner argument is not stored. source is app.channel.DownloadTask, not this package's
    * type.
    */
   public LogTask(ManagerCallbacks owner, DownloadTask source, String message) {
      this.source = source;
      this.message = message;
   }

   @Override
   public void run() {
      AppContext.get();
   }
}

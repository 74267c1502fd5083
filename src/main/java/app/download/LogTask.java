package app.download;

import app.channel.FileHash;

import app.core.AppContext;

public class LogTask implements Runnable {
   public final FileHash source;
   public final String message;

   /**
    * The owner argument is not stored. source is app.channel.FileHash, the batlog id and MD5 of
    * one received file.
    */
   public LogTask(ManagerCallbacks owner, FileHash source, String message) {
      this.source = source;
      this.message = message;
   }

   @Override
   public void run() {
      AppContext.get();
   }
}

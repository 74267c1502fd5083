/*
 * Sets up the transfer layer. A one-time init derives content URIs and broadcast action names from
 * the package name. A lazily created singleton owns one DownloadController, on which both the
 * DmDownloadManager scheduler and the FileHostingService uploader are built. getInstance creates
 * the singleton and calls start, which launches the controller's worker thread, registers the
 * scheduler's receivers and starts the uploader daemon once. Download requests and task state
 * changes then reach the scheduler as messages whose first argument is 1, and the nested types
 * carry callback and batch-update data for listeners.
 */
package app.download.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

import app.core.AppContext;
import app.core.Logger;
import app.util2.AppUtils;
import app.config.Config;
import app.provider.BatUris;
import app.db.DownloadController;
import app.download.DmDownloadManager;
import app.cache.segment.FileHostingService;

import java.io.File;
import java.util.List;

public class TransferManager {
   /**
    * Empty until init runs; once it is non-empty, init returns at once, so later calls leave every
    * URI untouched.
    */
   public static String authority = "";
   public static TransferManager instance;
   /**
    * These URIs stay Uri.EMPTY until init is called, so code that reads them earlier gets an empty
    * URI, not null.
    */
   public static Uri transferUri;
   public static Uri downloadUri;
   public static Uri uploadUri;
   public static Uri trafficUri;
   public static Uri pushUri;
   public static Uri cloudUploadUri;
   /**
    * Only bit 2 is ever set, by start; while the value is still 0, start has its one-time work
    * left to do.
    */
   public int flags = 0;
   public DownloadController database;
   public DmDownloadManager scheduler;
   public FileHostingService uploader;

   static {
      transferUri = Uri.EMPTY;
      downloadUri = Uri.EMPTY;
      uploadUri = Uri.EMPTY;
      trafficUri = Uri.EMPTY;
      pushUri = Uri.EMPTY;
      cloudUploadUri = Uri.EMPTY;
   }

   /**
    * The scheduler and the uploader receive the same DownloadController instance.
    */
   public TransferManager() {
      this.database = new DownloadController();
      this.scheduler = new DmDownloadManager(this.database);
      this.uploader = new FileHostingService(this.database);
   }

   /**
    * Synchronized so that concurrent first calls build only one instance, and start has run on it
    * before any caller gets it back.
    */
   public static synchronized TransferManager getInstance() {
      if (instance == null) {
         instance = new TransferManager();
         instance.start();
      }

      return instance;
   }

   public static void init(Context context) {
      if (!TextUtils.isEmpty(authority)) {
         return;
      }

      authority = context.getPackageName() + ".transfer";
      transferUri = Uri.parse("content://" + authority + "/transfer");
      downloadUri = Uri.parse("content://" + authority + "/download");
      uploadUri = Uri.parse("content://" + authority + "/upload");
      cloudUploadUri = Uri.parse("content://" + authority + "/cloud_upload");
      trafficUri = Uri.parse("content://" + authority + "/traffic");
      pushUri = Uri.parse("content://" + authority + "/push");
      Uri.parse("content://" + authority + "/logs");
      Uri.parse("content://" + authority + "/detail");
      BatUris.contentUri = Uri.parse("content://" + authority + "/batlog");
      if (TextUtils.isEmpty(TransferActions.downloadAction)) {
         TransferActions.downloadAction = context.getPackageName() + ".action.download";
         TransferActions.uploadAction = context.getPackageName() + ".action.upload";
         TransferActions.zeroInviteAction = context.getPackageName() + ".action.zero_invite";
      }

      // The version code is read through AppContext.context, not the context argument. If that
      // lookup throws, Config.versionCode keeps its previous value.
      try {
         Config.versionCode = context.getPackageManager().getPackageInfo(AppContext.context.getPackageName(), 0).versionCode;
      } catch (Exception ignored) {
         // version code stays unset
      }

   }

   /**
    * Returns true only when the entry passes the checks and has been posted to the scheduler; a
    * null localPath queues nothing.
    */
   public boolean download(DownloadEntry entry) {
      Logger.debug("DmDownloadManager", "download task");
      String localPath = entry.localPath;
      boolean queued = false;
      boolean valid;
      if (localPath != null) {
         File dir = AppUtils.resolveFile(localPath);
         boolean usable;
         // An existing path must be a directory; a missing one is created and counted as usable.
         if (dir.exists()) {
            usable = dir.isDirectory();
         } else {
            dir.mkdirs();
            usable = true;
         }

         // Besides a usable directory, a URL is required, plus either a non-zero net or a
         // source device id.
         valid = usable && entry.url != null && (entry.net != 0 || entry.fromDevId != null);
      } else {
         valid = false;
      }

      if (!valid) {
         Logger.debug("DmDownloadManager", "task check fail : " + entry.toString());
      } else {
         // Posted with second argument 0, a value dispatchEvent never sends, so a new entry is
         // told apart from a state change.
         scheduler.sendMessage(1, 0, 0, entry, false);
         queued = true;
      }

      return queued;
   }

   /**
    * Maps the task state to the scheduler's second message argument: 1 to 1, 0 to 2, 2 to 3, 3 to
    * 4, 4 to 9, 5 to 10, and any other state, negatives included, to 11.
    */
   public void dispatchEvent(TransferTask task) {
      int state = task.state;
      if (1 == state) {
         scheduler.sendMessage(1, 1, 0, task, false);
      } else if (state == 0) {
         scheduler.sendMessage(1, 2, 0, task, false);
      } else if (2 == state) {
         scheduler.sendMessage(1, 3, 0, task, false);
      } else if (3 == state) {
         scheduler.sendMessage(1, 4, 0, task, false);
      } else if (4 == state) {
         scheduler.sendMessage(1, 9, 0, task, false);
      } else if (5 == state) {
         scheduler.sendMessage(1, 10, 0, task, false);
      } else {
         scheduler.sendMessage(1, 11, 0, task, false);
      }
   }

   /**
    * Locks this object first and then each component in turn, so each component's own flag is
    * checked and set atomically. If anything throws before flags is set, flags stays 0 and a later
    * call retries, while components that already started skip themselves through their own flags.
    */
   public void start() {
      synchronized (this) {
         if (this.flags == 0) {
            DownloadController database = this.database;
            synchronized (database) {
               // The running flag stops a repeated start from creating a second worker thread; the
               // controller itself is the thread's Runnable.
               if (!database.running) {
                  database.running = true;
                  database.worker = new Thread(database, "transfer_db_update");
                  database.worker.start();
               }
            }

            DmDownloadManager scheduler = this.scheduler;
            synchronized (scheduler) {
               if (!scheduler.started) {
                  IntentFilter filter = new IntentFilter();
                  filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                  scheduler.context.registerReceiver(scheduler.networkReceiver, filter);
                  // A mounted volume resumes the rows that waited for storage (status 1).
                  IntentFilter mounted = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
                  // Media-mounted broadcasts carry a file data URI, and a filter without a data
                  // scheme would not match them.
                  mounted.addDataScheme("file");
                  scheduler.context.registerReceiver(scheduler.networkReceiver, mounted);
                  scheduler.started = true;
               }
            }

            this.uploader.startDaemon();
         }

         // Set on every call; once it is set, the startup block above is skipped.
         this.flags |= 2;
      }
   }

   /**
    * Callback that carries an integer code; onEvent receives a task id together with its
    * DownloadInfo.
    */
   public abstract static class TaskCallback {
      public int code;

      public abstract void onEvent(long id, DownloadInfo info);
   }

   /**
    * Pairs the ids of a batch with one set of column values, keeping the references as given.
    */
   public static class BatchResult {
      public List<Integer> ids;
      public ContentValues values;

      public BatchResult(List<Integer> ids, ContentValues values) {
         this.ids = ids;
         this.values = values;
      }
   }

   /**
    * Receives task lifecycle events; onTaskUpdated and onBatchChanged carry the changed columns as
    * ContentValues, keyed by one id or by a list of ids.
    */
   public interface TransferListener {
      void onTaskAdded(DownloadInfo info);

      void onBatchChanged(TransferManager.BatchResult result);

      void onTaskUpdated(int id, ContentValues values);

      void onTaskStarted(DownloadInfo info);

      void onTasksLoaded(List<DownloadInfo> infos);

      void onTaskCompleted(DownloadInfo info);

      void onAllDone();

      void onTaskPaused(DownloadInfo info);

      void onTasksRemoved(int[] ids);
   }
}

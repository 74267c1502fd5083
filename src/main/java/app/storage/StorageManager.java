/*
 * Manages the app's storage layout. It picks a root from the saved default disc, falling back to
 * primary external storage when that disc is unwritable or not a registered volume. It then
 * creates the app folder tree and cache folders under the root and watches the music, video and
 * photo folders. Watcher events and storage-change broadcasts become TaskMessages on a
 * MessageQueue. handleMessage carries them out in order: it re-resolves the root and rebuilds
 * folders and watchers, hands new files to the media scanner, or shuts the watchers and scanner
 * connection down. The path getters read appRootDir and cacheDirPath at call time, so they follow
 * root changes.
 */
package app.storage;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.core.storage.StorageRegistry;
import app.core.storage.StorageVolume;
import app.core.AppContext;
import app.util2.AppUtils;
import app.localfile.queue.MessageQueue;
import app.localfile.queue.TaskMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class StorageManager implements MessageQueue.MessageHandler {
    /**
     * These are the message codes for handleMessage. MSG_SCAN_FILE carries a file path in obj, and
     * MSG_ROOT_CHANGED carries the new root path in obj.
     */
    private static final int MSG_SHUTDOWN = 1;
    private static final int MSG_SCAN_FILE = 2;
    private static final int MSG_ROOT_CHANGED = 3;
    private static final int MSG_ROOTCHANGE_ABSENT = 4;

    /**
     * Set by getInstance. Because the constructor is public, an instance built directly is not
     * stored here.
     */
    public static StorageManager instance;
    public MessageQueue taskDispatcher;
    public Context context;

    /**
     * Appended to rootDir to form appRootDir, the base of every category folder.
     */
    public String appSubDir = File.separator + "com.example.filebox";
    public String rootDir;
    /**
     * The root the observers were last built for. restartWatchers compares against it to skip
     * rebuilding for the same root.
     */
    public String watchedDir;
    public String appRootDir;
    /**
     * Set by initCacheDir; getThumbsDir and everything under it build on this value.
     */
    public String cacheDirPath;

    /**
     * Replaced as a group by restartWatchers and stopped on shutdown.
     */
    public DirectoryObserver musicObserver = null;
    public DirectoryObserver videoObserver = null;
    public DirectoryObserver photoObserver = null;

    public StorageRegistry storageRegistry;

    public MediaScannerConnection scanConnection;

    /**
     * Synchronized, so two first callers cannot each build an instance.
     */
    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager(AppContext.instance.context);
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public StorageManager(Context ctx) {
        context = ctx;
        // The first root is the saved disc, or primary external storage when the setting is empty.
        String defDisc = StorageSettings.INSTANCE.getDefaultDisc();
        rootDir = TextUtils.isEmpty(defDisc) ? Environment.getExternalStorageDirectory().getAbsolutePath() : defDisc;
        appRootDir = rootDir + appSubDir;

        // The registry must be initialised before resolveWritableDir reads its volume list.
        storageRegistry = StorageRegistry.getInstance();
        storageRegistry.init();
        defDisc = StorageSettings.INSTANCE.getDefaultDisc();
        // The root is chosen again here: the saved disc must be writable and must also be a
        // registered volume, otherwise primary external storage is used.
        rootDir = !AppUtils.resolveFile(defDisc).canWrite() ? Environment.getExternalStorageDirectory().getAbsolutePath() : defDisc;
        rootDir = resolveWritableDir(rootDir);
        appRootDir = rootDir + appSubDir;

        // Folders are created before watching starts, so the watched music, video and photo
        // folders exist.
        ensureDirectories();
        // MSG_SCAN_FILE uses this connection and MSG_SHUTDOWN disconnects it.
        scanConnection = new MediaScannerConnection(context, new MediaScanListener(this));
        scanConnection.connect();
        // The queue exists before watching starts, because the watchers post to it.
        taskDispatcher = new MessageQueue(this);
        restartWatchers(rootDir);

        // Any broadcast with this action triggers a root re-evaluation through
        // MSG_ROOTCHANGE_ABSENT.
        IntentFilter intentFilter = new IntentFilter("com.brivanix.kuaiya.storage_changed");
        context.registerReceiver(storageReceiver, intentFilter);
    }

    /**
     * Builds a MediaScanner by reflection with the given context, reads its mClient field, and
     * writes the boolean into that client's mNoMedia field. setAccessible lifts access checks on
     * these declared fields.
     */
    public static void setMediaScanNoMedia(Context context, boolean isNoMedia) {
        try {
            Object client;
            Class<?> scannerClass = Class.forName("android.media.MediaScanner");
            Object scanner = scannerClass.getDeclaredConstructor(new Class[]{Context.class}).newInstance(context);
            Field field = scannerClass.getDeclaredField("mClient");
            field.setAccessible(true);
            client = field.get(scanner);
            field = client.getClass().getDeclaredField("mNoMedia");
            field.setAccessible(true);
            field.setBoolean(client, isNoMedia);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Created as a field initializer, so it exists before the constructor registers it. It reads
     * taskDispatcher only when a broadcast arrives, after the constructor has set it.
     */
    public BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            TaskMessage msg = TaskMessage.obtain();
            msg.what = MSG_ROOTCHANGE_ABSENT;
            taskDispatcher.sendMessageDelayed(msg, 0L);
        }
    };

    @Override
    public boolean handleMessage(TaskMessage msg) {
        switch (msg.what) {
            case MSG_ROOT_CHANGED:
                // msg.obj must be a String. It still passes through resolveWritableDir, so a root
                // that is not a registered volume becomes primary external storage.
                rootDir = (String) msg.obj;
                rootDir = resolveWritableDir(rootDir);
                appRootDir = rootDir + appSubDir;
                ensureDirectories();
                restartWatchers(rootDir);
                break;
            case MSG_ROOTCHANGE_ABSENT:
                // The broadcast carries no path, so the saved disc is read again and given the
                // same writable and registered-volume checks as in the constructor.
                rootDir = StorageSettings.INSTANCE.getDefaultDisc();
                rootDir = !AppUtils.resolveFile(rootDir).canWrite() ? Environment.getExternalStorageDirectory().getAbsolutePath() : rootDir;
                rootDir = resolveWritableDir(rootDir);
                appRootDir = rootDir + appSubDir;
                ensureDirectories();
                restartWatchers(rootDir);
                break;
            case MSG_SHUTDOWN:
                // For an app root under /Android/data, shutdown leaves the no-media flag set. It
                // then stops all three observers and closes the scanner connection.
                if (appRootDir.contains("/Android/data")) {
                    setMediaScanNoMedia(context, true);
                }

                if (musicObserver != null) {
                    musicObserver.stopWatching();
                }

                if (videoObserver != null) {
                    videoObserver.stopWatching();
                }

                if (photoObserver != null) {
                    photoObserver.stopWatching();
                }

                scanConnection.disconnect();
                break;
            case MSG_SCAN_FILE:
                if (appRootDir.contains("/Android/data")) {
                    setMediaScanNoMedia(context, false);
                }
                try {
                    // A failing scanFile call is printed, and the broadcast below still goes out.
                    scanConnection.scanFile((String) msg.obj, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + msg.obj)));
                break;
        }

        return true;
    }

    /**
     * Prefers the context's external cache directory and falls back to appRootDir when that is
     * null or the call throws. For example, with app root R and no external cache, the result is
     * R/.cache. The value is stored in cacheDirPath as well as returned.
     */
    public String initCacheDir(Context context) {
        File cacheDir = null;
        try {
            cacheDir = context.getExternalCacheDir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cacheDir == null) {
            cacheDirPath = appRootDir + File.separator + ".cache";
        } else {

            cacheDirPath = cacheDir.getAbsolutePath() + File.separator + ".cache";
        }
        return cacheDirPath;
    }

    /**
     * Reads cacheDirPath, so it gives a real path only after initCacheDir has run;
     * ensureDirectories runs it first.
     */
    public final String getThumbsDir() {
        return cacheDirPath + File.separator + "thumbs";
    }

    public String getTransRecordDir() {
        return getThumbsDir() + File.separator + "transrecord";
    }

    public String getCacheDir() {
        // With an external cache directory the result is its .cache child; otherwise it is the
        // transrecord folder under thumbs.
        File cacheDir = AppContext.instance.context.getExternalCacheDir();
        return cacheDir == null ? getTransRecordDir() : cacheDir.getAbsolutePath() + File.separator + ".cache";
    }

    /**
     * Makes the same choice as initCacheDir but adds a tb child and does not store the result.
     * Exceptions from getExternalCacheDir leave the fallback in use.
     */
    public String getTbDir() {
        File cacheDir = null;
        try {
            cacheDir = context.getExternalCacheDir();
        } catch (Exception e) {
        }
        return cacheDir == null ? appRootDir + File.separator + ".cache" + File.separator + "tb" : cacheDir.getAbsolutePath() + File.separator + ".cache" + File.separator + "tb";
    }

    /**
     * The category folders are computed from appRootDir at call time, so they move after
     * MSG_ROOT_CHANGED or MSG_ROOTCHANGE_ABSENT.
     */
    public String getAppDir() {
        return appRootDir + File.separator + "app";
    }

    public String getMusicDir() {
        return appRootDir + File.separator + "music";
    }

    public String getDocumentDir() {
        return appRootDir + File.separator + "document";
    }

    public String getFolderDir() {
        return appRootDir + File.separator + "folder";
    }

    public String getPhotoDir() {
        return appRootDir + File.separator + "photo";
    }

    public String getMiscDir() {
        return appRootDir + File.separator + "misc";
    }

    public String getVideoDir() {
        return appRootDir + File.separator + "video";
    }

    public String getZipDir() {
        return appRootDir + File.separator + "zip";
    }

    /**
     * Each folder is created only when missing or not a directory. mkdirs results are not checked,
     * so one folder that cannot be made does not stop the rest.
     */
    public final void ensureDirectories() {
        File dmDir = AppUtils.resolveFile(appRootDir);
        if ((!dmDir.exists()) || (!dmDir.isDirectory())) {
            dmDir.mkdirs();
        }

        // initCacheDir must run before the getThumbsDir calls below, because they build on the
        // cacheDirPath it sets.
        File dmCacheDir = AppUtils.resolveFile(initCacheDir(context));
        if ((!dmCacheDir.exists()) || (!dmCacheDir.isDirectory())) {
            dmCacheDir.mkdirs();
        }

        File thumbsDir = AppUtils.resolveFile(getThumbsDir());
        if ((!thumbsDir.exists()) || (!thumbsDir.isDirectory())) {
            thumbsDir.mkdirs();
        }

        File folderDir = AppUtils.resolveFile(getThumbsDir() + File.separator + "localfile_app");
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getThumbsDir() + File.separator + "localfile_imagefolder");
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getThumbsDir() + File.separator + "localfile_imagegrid");
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getThumbsDir() + File.separator + "localfile_video");
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getThumbsDir() + File.separator + "localfile_audio");
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getThumbsDir() + File.separator + "localfile_file");
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getThumbsDir() + File.separator + "inbox");
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getTransRecordDir());
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getThumbsDir() + File.separator + "avatar");
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getThumbsDir() + File.separator + "splash_cover");
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }


        folderDir = AppUtils.resolveFile(getCacheDir());
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getPhotoDir());
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getMusicDir());
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getVideoDir());
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getAppDir());
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getDocumentDir());
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getZipDir());
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getFolderDir());
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }

        folderDir = AppUtils.resolveFile(getMiscDir());
        if ((!folderDir.exists()) || (!folderDir.isDirectory())) {
            folderDir.mkdirs();
        }
        // .logs and .cache under the app root are checked for existence only.
        File logDir = AppUtils.resolveFile(appRootDir + File.separator + ".logs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        File cacheDir = AppUtils.resolveFile(appRootDir + File.separator + ".cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // This folder sits in the app's internal files directory, so it is the same whatever root
        // is chosen.
        File stringDir = AppUtils.resolveFile(AppContext.instance.context.getFilesDir().getPath() + File.separator + "strings");
        if ((!stringDir.exists()) || (!stringDir.isDirectory())) {
            stringDir.mkdirs();
        }
    }

    /**
     * Returns at once for the root already being watched. Otherwise it stops the old observers and
     * starts new ones. The numbers 1, 0 and 2 choose which MediaStore table DirectoryObserver
     * cleans on delete: audio, video and images.
     */
    public final void restartWatchers(String rootDir) {
        if (rootDir.equals(watchedDir)) {
            return;
        }

        watchedDir = rootDir;
        if (musicObserver != null) {
            musicObserver.stopWatching();
        }

        if (videoObserver != null) {
            videoObserver.stopWatching();
        }

        if (photoObserver != null) {
            photoObserver.stopWatching();
        }

        musicObserver = new DirectoryObserver(getMusicDir(), 1);
        musicObserver.startWatching();

        videoObserver = new DirectoryObserver(getVideoDir(), 0);
        videoObserver.startWatching();

        photoObserver = new DirectoryObserver(getPhotoDir(), 2);
        photoObserver.startWatching();

    }

    /**
     * Uses FileObserver's default all-events mask. onEvent runs on FileObserver's own thread, so
     * scans are posted to the queue rather than run here.
     */
    public class DirectoryObserver extends FileObserver {
        public String watchedPath;
        public int mediaType;

        public DirectoryObserver(final String watched, int type) {
            super(watched);
            watchedPath = watched;
            mediaType = type;
        }

        @Override
        public void onEvent(int event, String path) {
            // Null names and .dm files are ignored.
            if (path == null) {
                return;
            }

            if (path.endsWith(".dm")) {
                return;
            }
            // The ALL_EVENTS mask drops flag bits such as IS_DIR so the cases below match.
            event &= FileObserver.ALL_EVENTS;

            switch (event) {
                case FileObserver.MOVED_TO:
                case FileObserver.CREATE:
                    // New or moved-in entries are posted as MSG_SCAN_FILE with the full path. For
                    // example, a.mp4 created in the video folder is posted as that folder's path
                    // plus /a.mp4.
                    String fullPath = watchedPath + File.separator + path;
                    TaskMessage msg = TaskMessage.obtain();
                    msg.target = taskDispatcher;
                    msg.what = MSG_SCAN_FILE;
                    msg.obj = fullPath;
                    taskDispatcher.sendMessageDelayed(msg, 0L);
                    break;
                case FileObserver.DELETE:
                    // Relative names get the watched folder as a prefix. The row with exactly that
                    // DATA path is then deleted from the table chosen by mediaType; any other
                    // mediaType deletes nothing.
                    if (!path.startsWith("/")) {
                        path = watchedPath + File.separator + path;
                    }
                    if (mediaType == 0) {
                        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATA + "=?", new String[]{path});
                    } else if (mediaType == 1) {
                        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.DATA + "=?", new String[]{path});
                    } else if (mediaType == 2) {
                        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{path});
                    }
                    break;
            }
        }
    }

    /**
     * Returns the given root if it is a known storage volume, otherwise the primary external storage path.
     *
     * @param oldRoot original rootDir
     */
    public final String resolveWritableDir(String oldRoot) {
        ArrayList<StorageVolume> volumes;
        // The volume list is copied while holding the registry's lock, and the comparison runs
        // outside it.
        synchronized (storageRegistry) {
            volumes = new ArrayList<>(storageRegistry.volumes);
        }
        for (StorageVolume vol : volumes) {
            if (TextUtils.equals(oldRoot, vol.path)) {
                return oldRoot;
            }
        }
        return Environment.getExternalStorageDirectory().getPath();
    }
}

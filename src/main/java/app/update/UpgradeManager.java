/*
 * Coordinates app updates by restoring the last known version and download progress from two JSON
 * files. It downloads the package through DownloadTask, then offers it in a dialog that installs
 * it or opens the store page. Slot 1 of the task queue holds the running download observer, so
 * only one download runs at a time. UpdateCallback cancels that download and clears apkInfo when a
 * newer version arrives. Every progress emission rewrites apk_info.json, so a later download()
 * resumes from the saved offset.
 */
package app.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brivanix.kuaibao.gp.R;

import app.dialog.ConfirmDialog;
import app.model.AppVersion;
import app.model.FileInfo;
import app.util2.AppUtils;
import app.base.TaskQueue;
import app.core.AppContext;
import app.core.Logger;
import app.util.NetworkUtils;
import app.json.JsonUtil;

import java.io.File;

public class UpgradeManager {
    public FileInfo apkInfo;
    public AppVersion versionInfo;
    /**
     * Two slots: 0 is cancelled when a check result arrives and 1 holds the download observer.
     */
    public TaskQueue taskQueue = new TaskQueue(2);
    public long lastCheckTime;

    public UpgradeManager() {
        Context context = AppContext.instance.context;
        apkInfo = JsonUtil.fromJson(AppUtils.readFileText(context, "apk_info.json"), FileInfo.class);
        versionInfo = JsonUtil.fromJson(AppUtils.readFileText(context, "version_info.json"), AppVersion.class);
    }

    public void download() {
        // Nothing happens without a version above code 20 or while a download is still registered
        // in slot 1.
        if (versionInfo != null && versionInfo.code > 20 && taskQueue.isIdle(1)) {
            if (apkInfo == null) {
                apkInfo = new FileInfo();
                apkInfo.url = versionInfo.url;
                apkInfo.path = AppContext.instance.context.getExternalFilesDir(null).getAbsolutePath();
                File file = new File(apkInfo.path);
                if (!file.exists()) {
                    file.mkdir();
                }
                // The name is the url's last segment with its slash, so a url ending in /app.apk
                // gives the external files dir plus /app.apk; a url without a slash gets the md5
                // hex of the url plus .apk.
                int pos = apkInfo.url.lastIndexOf('/');
                if (pos != -1) {
                    apkInfo.path += apkInfo.url.substring(pos);
                } else {
                    String fn = AppUtils.md5Hex(apkInfo.url) + ".apk";
                    apkInfo.path += "/" + fn;
                }
                // Any leftover file at the new path is removed so the fresh download starts from
                // an empty file.
                new File(apkInfo.path).delete();
            } else if (isDownloaded()) {
                showUpdateDialog();
                return;
            }
            // Downloading over mobile data needs the version's mobileNet flag.
            if (versionInfo.mobileNet || NetworkUtils.isWifi()) {
                io.reactivex.observers.DisposableObserver observer = new io.reactivex.observers.DisposableObserver() {

                    @Override
                    public void onError(Throwable e) {
                        taskQueue.cancel(1);
                    }

                    @Override
                    public void onNext(Object o) {
                        FileInfo value = (FileInfo) o;
                        switch (value.status) {
                            case 1:
                                Context context = AppContext.instance.context;
                                // Progress is saved after every chunk so the offset survives a
                                // restart.
                                AppUtils.writeFileText(context, "apk_info.json", JsonUtil.toJson(value));
                                break;
                            case 2:
                                // The identity check skips the install when UpdateCallback has
                                // replaced apkInfo during this download.
                                if (apkInfo == value) {
                                    startInstall(UpgradeManager.this);
                                }
                                break;
                        }
                        Logger.debug("UpgradeManager", "download status=" + value.status);
                    }

                    @Override
                    public void onComplete() {
                    }
                };
                DownloadTask task = new DownloadTask(apkInfo);
                io.reactivex.Observable.create(task).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(observer);
                taskQueue.put(1, observer);
            }
        }
    }

    public final boolean isDownloaded() {
        // Complete means at least one byte, written bytes equal to the expected size, and the file
        // still present; fileSize 5000 with realSize 5000 passes, while 0 and 0 fails.
        return apkInfo != null && apkInfo.realSize > 0 && apkInfo.fileSize == apkInfo.realSize &&
                apkInfo.path != null && new File(apkInfo.path).exists();
    }

    public final void showUpdateDialog() {
        Activity activity = AppContext.instance.currentActivity;
        if (activity == null || activity.isFinishing()) return;
        final boolean downloaded = isDownloaded();
        ConfirmDialog builder = new ConfirmDialog(activity);
        builder.layoutRes = R.layout.update_dialog_new;
        builder.message = versionInfo.desc;
        builder.cancelable = false;
        builder.listener = new ConfirmDialog.OnConfirmListener() {

            @Override
            public void onButtonClick(int btn) {
                // Button -1 either installs a finished package or opens the store listing; other
                // buttons do nothing here.
                if (btn == -1) {
                    if (downloaded) {
                        startInstall(UpgradeManager.this);
                        return;
                    }
                    Context context = AppContext.instance.context;
                    String packageName = context.getPackageName();
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    // The Play Store app is preferred when it can handle the market link;
                    // otherwise the https listing is opened.
                    for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
                        if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                            final ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(componentName);
                            context.startActivity(intent);
                            return;
                        }
                    }
                    Intent intent1 = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    context.startActivity(intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        };

        if (downloaded) {
            builder.titleRes = R.string.version_upgrade;
            builder.positiveTextRes = R.string.install;
        }
        Dialog dlg = builder.createDialog();
        TextView tv = dlg.findViewById(R.id.version);
        tv.setText(versionInfo.name);
        dlg.show();
        //弹出框标记下
        versionInfo.prompted = true;
        // Saving the flag keeps a version without auto from being offered again after a restart.
        AppUtils.writeFileText(activity, "version_info.json", JsonUtil.toJson(versionInfo));
    }

    public static void startInstall(UpgradeManager upgradeManager) {
        try {
            Context context = AppContext.instance.context;
            Intent intent = new Intent(Intent.ACTION_VIEW).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkFileUri;
            // From Android N a file Uri handed to another app throws, so a FileProvider content
            // Uri with a read grant is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                apkFileUri = Uri.fromFile(new File(upgradeManager.apkInfo.path));
            } else {
                final File apkCacheFolder = new File(upgradeManager.apkInfo.path);
                final String authority = "com.brivanix.kuaibao.gp.files";
                apkFileUri = FileProvider.getUriForFile(context, authority, apkCacheFolder);
                // 授权
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            if (Logger.isEnabled()) {
                Logger.error("UpgradeManager", "startInstall", e);
            }
        }
    }
}

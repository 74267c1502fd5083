/*
 * Handles the result of a version check for UpgradeManager. A newer version replaces the stored
 * one, which stops any running download and discards the old package and its progress file. The
 * update dialog is then shown when the rules allow.
 */
package app.update;

import android.content.Context;

import app.model.AppVersion;
import app.net.AuthObserver;
import app.util2.AppUtils;
import app.core.AppContext;
import app.json.JsonUtil;

import java.io.File;

import retrofit2.Response;

public class UpdateCallback extends AuthObserver {
    public final UpgradeManager manager;

    public UpdateCallback(UpgradeManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(int id, Object response) {
        Response resp = (Response) response;
        // Slot 0 of the task queue is released whatever the result.
        manager.taskQueue.cancel(0);
        if (resp != null) {
            AppVersion newVersion = (AppVersion) resp.body();
            if (newVersion != null) {
                Context context = AppContext.instance.context;
                if (manager.versionInfo == null || manager.versionInfo.code < newVersion.code) {
                    manager.taskQueue.cancel(1);
                    AppUtils.writeFileText(context, "version_info.json", JsonUtil.toJson(newVersion));
                    if (manager.apkInfo != null && manager.apkInfo.path != null) {
                        new File(manager.apkInfo.path).delete();
                    }
                    new File(context.getFilesDir(), "apk_info.json").delete();
                    manager.apkInfo = null;
                    manager.versionInfo = newVersion;
                }
                // versionInfo is non-null here, either kept or just replaced; a version with auto
                // set is offered on every check, otherwise only until showUpdateDialog marks it
                // prompted.
                if (manager.versionInfo.code > 20 &&
                        (manager.versionInfo.auto || !manager.versionInfo.prompted)) {
                    manager.showUpdateDialog();
                }
            }
            manager.lastCheckTime = System.currentTimeMillis();
        }
    }
}

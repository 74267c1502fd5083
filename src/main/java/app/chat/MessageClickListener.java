/*
 * Click handler on a chat message that either hands the user's own message to the chat adapter or
 * starts or resumes downloading a received file. A received message needs a current activity and
 * storage permission. The handler stops if the local file already exists or the media link is no
 * longer valid. Otherwise it sends commands to a download already on record, or builds a
 * CategoryPathResolver request carrying a DownloadCallback wrapped in an UploadCallback and passes
 * it to TransferManager.
 */
package app.chat;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.brivanix.kuaibao.gp.R;

import java.io.File;

import app.util2.AppUtils;
import app.core.AppContext;
import app.download.model.TransferTask;
import app.download.model.TransferManager;
import app.util.AppHelper;
import app.media.cache.MessageUploader;
import app.media.cache.UploadCallback;
import app.chat.model.Message2;
import app.thumb.upload.CategoryPathResolver;
import app.model.FileMessage;
import app.model.UserProfile;
import app.util.NetworkUtils;

public class MessageClickListener implements View.OnClickListener {

    public final ChatAdapter host;

    public final Message2 message;

    public final String path;

    public MessageClickListener(final ChatAdapter chatAdapter, final Message2 message, final String path) {
        this.host = chatAdapter;
        this.message = message;
        this.path = path;
    }

    @Override
    public void onClick(View v) {
        // The user's own message goes to the adapter's UI handler as code 5, with the Message2 as
        // obj.
        if (message.user.equals(UserProfile.currentUid)) {
            Message uiMsg = new Message();
            uiMsg.what = 5;
            uiMsg.obj = this.message;
            this.host.uiHandler.sendMessage(uiMsg);
            return;
        }
        Activity activity = AppContext.instance.currentActivity;
        if (activity == null) {
            return;
        }
        if (!AppHelper.requestStoragePermission(activity)) {
            return;
        }

        File file = null;
        if (path != null) {
            file = AppUtils.resolveFile(path);
        }
        // A file that already exists locally leaves nothing to fetch, so the click does nothing.
        if (file != null && file.exists()) {
            return;
        }
        // An expired media link shows a toast instead of starting a download.
        if (AppHelper.isMediaMessage(message) && !host.isLinkValid(new FileMessage(message))) {
            AppUtils.showShortToast(R.string.easemod_dev_outdate);
            return;
        }
        MessageUploader uploader = MessageUploader.getInstance();
        DownloadCallback callback = new DownloadCallback(host, message);
        boolean onWifi = NetworkUtils.isWifi();
        // -1 means no download is on record for this message.
        int downloadId = (int) AppHelper.getDownloadId(message);
        if (downloadId != -1) {
            // a download for this message already exists, send commands to it
            TransferTask command = onWifi ? new TransferTask(5, new int[]{downloadId})
                    : new TransferTask(4, new int[]{downloadId});
            // The first command depends on the network, 5 on Wi-Fi and 4 otherwise; command 0 is
            // then sent for the same id.
            TransferManager.getInstance().dispatchEvent(command);
            TransferManager.getInstance().dispatchEvent(new TransferTask(0, new int[]{downloadId}));
            return;
        }
        // Any exception while building or submitting the request is swallowed, so the click ends
        // silently with no download.
        try {
            CategoryPathResolver request = new CategoryPathResolver();
            // Tags the message with type 4 before the request is built.
            message.putInt("z_msg_type", 4);
            request.category = MessageUploader.typeName(message.item.type);
            request.subCategory = null;
            request.title = message.getString("z_msg_name", null);
            // A missing size defaults to "0"; a non-numeric size throws NumberFormatException, and
            // the catch below then ends the click.
            request.totalBytes = Long.parseLong(message.getString("z_msg_size", "0"));
            request.net = 1;
            request.url = message.getString("z_msg_url", null);
            String user = message.user;
            // The source id is built from the sender, and the two null parts become the text
            // "null", e.g. sender u1 gives "rcmd-u1-null-null".
            request.fromDevId = "rcmd-" + user + "-" + null + "-" + null;
            request.deviceName = user;
            request.apkInfo = null;
            // A null name throws at replaceAll, and the catch below then ends the click.
            String name = message.getString("z_msg_name", null);
            // replace characters that are not allowed in file names
            if (!TextUtils.isEmpty(request.fileName = name.replaceAll("[\\\\/:?*|<>\"]", "_"))) {
                request.fileName = request.fileName.trim();
            }
            request.cloud = 1;
            request.userId = UserProfile.currentUid;
            if (TextUtils.isEmpty(null)) {
                request.localPath = request.resolvePath(request.category, request.subCategory, request.title);
            } else {
                request.localPath = request.resolvePath(null, request.subCategory, request.title);
            }
            // The UploadCallback receives the uploader, the message and the DownloadCallback
            // created above.
            request.callback = new UploadCallback(uploader, message, callback);
            TransferManager.getInstance().download(request);
        } catch (Exception e) {
        }
    }
}

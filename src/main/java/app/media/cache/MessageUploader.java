/*
 * Starts uploads of chat messages for the activity stored in the activity field, which has to be
 * set before upload or doUpload runs. upload checks the network first: with no connection it shows
 * a toast, on mobile data it asks through a dialog, and otherwise it uploads at once. A message
 * whose uid differs from the given user is marked failed and saved. doUpload builds a TransferItem
 * from the message's stored strings and hands it to UploadManager. Its callback saves the returned
 * row id on the message and refreshes the message's row on the UI thread.
 */
package app.media.cache;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.msg.MessageActivity;

import app.core.AppContext;
import app.dialog.ConfirmDialog;
import app.download.manager.UploadManager;
import app.chat.model.ContentType;
import app.chat.model.Message2;
import app.chat.model.MessageStatus;
import app.chat.storage.MessageDao;
import app.thumb.upload.TransferItem;
import app.util.NetworkUtils;
import app.util2.AppUtils;
import app.download.model.DownloadEntry.ResultCallback;

public class MessageUploader {
    public static MessageUploader instance;
    public MessageActivity activity;

    public static synchronized MessageUploader getInstance() {
        if (instance == null) {
            instance = new MessageUploader();
        }
        return instance;
    }

    /**
     * Any type not listed, including null, maps to "folder".
     */
    public static String typeName(ContentType type) {
        if (type == ContentType.IMAGE) {
            return "image";
        }
        if (type == ContentType.VIDEO) {
            return "video";
        }
        if (type == ContentType.AUDIO) {
            return "audio";
        }
        if (type == ContentType.APP) {
            return "app";
        }
        return "folder";
    }

    public void upload(Message2 msg, String user) {
        if (msg.uid.equals(user)) {
            if (!NetworkUtils.isConnected()) {
                AppUtils.showToast(activity.getResources().getString(R.string.network_error), Toast.LENGTH_LONG);
                return;
            } else if (NetworkUtils.isMobileConnected()) {
                // ask before uploading over the mobile network
                ConfirmDialog dialog = new ConfirmDialog(activity);
                dialog.layoutRes = R.layout.dialog_note2;
                dialog.setMessage(R.string.alertdialog_message_net);
                dialog.listener = new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onButtonClick(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Runs only on the positive button. Dismissing or cancelling the
                            // dialog leaves the message as it was.
                            doUpload(msg, true, false);
                        }
                    }
                };
                dialog.show();
                return;
            } else {
                doUpload(msg, true, false);
                return;
            }
        }
        msg.status = MessageStatus.FAIL;
        MessageDao.saveItem(activity.contact.uid, msg);
    }
    public void doUpload(final Message2 message, boolean supportWHD, boolean mobile) {
        try {
            TransferItem item = new TransferItem();
            boolean hasId = false;
            long id = -1;
            // An id saved by an earlier attempt is reused as the row id. If it does not parse, or
            // is negative, the message counts as having no id.
            if (!TextUtils.isEmpty(message.getString("z_msg_up_id", ""))) {
                try {
                    id = Long.parseLong(message.getString("z_msg_up_id", "-1"));
                    if (id >= 0) {
                        item.rowId = id;
                        hasId = true;
                    }
                } catch (Exception e) {

                }
            }
            // When supportWHD is false, a message that already has an upload id is marked failed
            // and not sent again. Each call in upload passes true.
            if (!supportWHD && hasId) {
                message.status = MessageStatus.FAIL;
                return;
            }
            message.status = MessageStatus.INPROGRESS;
            item.category = typeName(message.item.type);
            item.fileSeq = message.uid;

            // 2 when the message has the mobile flag stored or the caller passes mobile, otherwise
            // 1.
            item.netType = (message.getBoolean("z_msg_up_mb", false) || mobile) ? 2 : 1;

            String path = message.getString("z_msg_s_path", null);
            String name = message.getString("z_msg_name", null);
            item.path = path;
            item.title = name;
            // A missing size makes parseLong throw. The outer catch then logs it, after the status
            // has already been set to INPROGRESS.
            item.totalBytes = Long.parseLong(message.getString("z_msg_size", null));
            item.userId = activity.contact.uid;
            item.fileName = null;
            item.excCat = message.user;
            item.setApkInfo(message.getString("z_msg_apk_info", null));
            String albumId = message.getString("z_msg_aid", null);
            if (!TextUtils.isEmpty(albumId)) {
                item.albumId = Long.parseLong(albumId);
            }

            // Final copy, so the anonymous callback can read whether the id was known when the
            // upload started.
            final boolean hadId = hasId;
            item.sourceInfo = new ResultCallback() {
                @Override
                public void onFileReady(long id, Uri path) {
                    // Only the first upload of a message stores and saves its row id, so a retry
                    // keeps the original id.
                    if (!hadId) {
                        message.putString("z_msg_up_id", String.valueOf(id));
                        MessageDao.saveItem(activity.contact.uid, message);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // the row shows the transfer once it knows the row id
                            activity.adapter.replaceMessage(message);
                        }
                    });
                }
            };

            UploadManager.getInstance(AppContext.instance.context).sendMessage(1, 0, 0, item, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface UploadListener {
    }
}

/*
 * Renders a chat conversation in a RecyclerView. getItemViewType maps each message's content type
 * and sender to a view type, onCreateViewHolder picks a nested holder, and each holder's setData
 * binds a message. Text and GIF rows read send state straight from the message status. File,
 * video, app and image rows go through updateSendState for own messages or bindReceiveState for
 * received ones, which pick showSuccess, showFailed or showProgress. Loader callbacks in
 * onLoadProgress and messages posted to the shared main-thread uiHandler both end in
 * replaceMessage, which swaps the stored message and rebinds its row.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.msg.MessageActivity;
import com.brivanix.kuaibao.view.CircleProgressBar;

import app.adapter.BaseListAdapter;
import app.adapter.ItemEventListener;
import app.adapter.ItemViewHolder;
import app.util2.AppUtils;
import app.core.AppContext;
import app.core.Logger;
import app.dialog.ConfirmDialog;
import app.image.AvatarImageLoader;
import app.util.CategoryUtil;
import app.install.InstallCallback;
import app.install.InstallUtils;
import app.media.cache.MessageUploader;
import app.chat.model.ContentItem;
import app.chat.model.ContentType;
import app.chat.model.Message2;
import app.chat.model.MessageStatus;
import app.chat.model.TextItem;
import app.chat.model.TimeItem;
import app.chat.storage.MessageDao;
import app.thumb.upload.AsyncLoader;
import app.thumb.upload.ThumbnailLoader;
import app.thumb.upload.UpdateListener;
import app.model.FileMessage;
import app.model.UserProfile;
import app.widget.AppCache;
import app.widget.PhotoPreviewIntent;

import app.download.model.FileUtil;

import app.util.AppHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as both the list adapter and the UpdateListener its own ThumbnailLoader reports to, so
 * loader progress for any row comes back into onLoadProgress here. Row data lives in the inherited
 * items list, and attached rows in the inherited holders collection that findHolder walks.
 */
public class ChatAdapter extends BaseListAdapter implements UpdateListener<View> {

    /**
     * Created once in the constructor. updateSendState and bindReceiveState ask it for the load
     * request of a media message.
     */
    public ThumbnailLoader loader;
    /**
     * Key under which onLoadProgress saves updated messages through MessageDao.
     */
    public String chatUid;
    /**
     * Main-thread handler shared by every transfer row. It stays null until the first
     * TransferHolder is constructed.
     */
    public Handler uiHandler;
    /**
     * One polling Timer per message uid, checked by updateSendState before it starts a poller.
     * Hashtable synchronizes each put and lookup.
     */
    public Map<String, Timer> timers = new Hashtable<>();
    /**
     * Uid of the message whose retry was last requested through the handler's what 5. The default
     * branch of updateSendState does not mark this message FAIL, and the uploader receives it on
     * every upload call.
     */
    public String selectedUid;

    /**
     * The listener goes to BaseListAdapter. The holders themselves get this adapter as their
     * ItemEventListener in onCreateViewHolder.
     */
    public ChatAdapter(ItemEventListener listener, String chatUid) {
        super(listener);
        // Passing this adapter as listener routes the loader's progress reports to onLoadProgress.
        loader = new ThumbnailLoader(AppContext.instance.context, this);
        this.chatUid = chatUid;
    }

    @Override
    public int getItemViewType(int position) {
        // Picks the row layout from the ordinal of the content type plus whether the sender is the
        // current user. For example, ordinal 4 sent by someone else gives 6, which
        // onCreateViewHolder turns into a SendImageHolder on the received image layout.
        Message2 message = (Message2) items.get(position);
        Logger.debug("aaa", "type:   " + message.item.type);
        switch (message.item.type.ordinal()) {
            // A message is treated as one's own when its user equals UserProfile.currentUid. Own
            // text messages get view type 1 and received ones get 2.
            case 1:
                if (message.user.equals(UserProfile.currentUid)) {
                    return 1;
                }
                return 2;
            // Ordinal 2 is drawn as a time separator whoever sent it.
            case 2:
                return 0;
            // Ordinal 3 rows use the GIF layouts, split by sender into 11 and 12.
            case 3:
                if (message.user.equals(UserProfile.currentUid)) {
                    return 11;
                }
                return 12;
            case 4:
                if (message.user.equals(UserProfile.currentUid)) {
                    return 5;
                }
                return 6;
            // Ordinals 5 to 8 share the file layouts. SendFileHolder tells them apart by content
            // type when it binds.
            case 5:
            case 6:
            case 7:
            case 8:
                if (message.user.equals(UserProfile.currentUid)) {
                    return 9;
                }
                return 10;
            // Ordinal 9 is a join notice, shown without sender distinction.
            case 9:
                return 13;
            // Any other ordinal gives -1. onCreateViewHolder has no case for it, so it throws
            // IllegalArgumentException.
            default:
                return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder;
        // Hands this adapter to each holder as its ItemEventListener. View types 5 and 6 share
        // SendImageHolder and 9 and 10 share SendFileHolder, differing only in layout, while 13
        // reuses the time-line layout for the join notice.
        switch (viewType) {
            case 0:
                holder = new TimeHolder(createItemView(parent, R.layout.message_time_line), this);
                break;
            case 1:
                holder = new SendTextHolder(createItemView(parent, R.layout.messag_item_text_send), this);
                break;
            case 2:
                holder = new TextHolder(createItemView(parent, R.layout.message_item_text_accept), this);
                break;

            case 5:
                holder = new SendImageHolder(createItemView(parent, R.layout.message_item_image_send), this);
                break;

            case 6:
                holder = new SendImageHolder(createItemView(parent, R.layout.message_item_image_reseived), this);
                break;

            case 9:
                holder = new SendFileHolder(createItemView(parent, R.layout.message_item_file_send), this);
                break;

            case 10:
                holder = new SendFileHolder(createItemView(parent, R.layout.message_item_file_reseived), this);
                break;

            case 11:
                holder = new SendGifHolder(createItemView(parent, R.layout.messag_item_gif_send), this);
                break;

            case 12:
                holder = new GifHolder(createItemView(parent, R.layout.message_item_gif_accept), this);
                break;

            case 13:
                holder = new JoinNoticeHolder(createItemView(parent, R.layout.message_time_line), this);
                break;
            default:
                throw new IllegalArgumentException("unsupported message type");
        }
        return holder;
    }

    /**
     * Shared state for file and image rows. The first holder makes the adapter-wide uiHandler,
     * which finds the row of each message it is told about.
     */
    public class TransferHolder extends BaseMessageHolder {
        /**
         * Views filled in by subclass constructors. SendImageHolder leaves thumbParent, playIcon,
         * durationText, titleText and sizeText unset, so code that touches those must only run on
         * file rows.
         */
        public View rootView;
        public LinearLayout clickArea;
        public View thumbParent;
        public ImageView contentImage;
        public View thumbCover;
        public ImageView playIcon;
        public TextView percentText;
        public CircleProgressBar progressBar;
        public TextView durationText;
        public TextView titleText;
        public TextView sizeText;
        public TextView deadlineText;
        public View actionView;
        public ImageView actionIcon;
        public View expiredView;
        public ImageView statusIcon;

        public TransferHolder(View v, final ItemEventListener listener) {
            super(v, listener);

            // Built lazily by the first transfer row, so every row shares one handler. It runs on
            // the main looper, so the view changes below happen on the UI thread whichever thread
            // posted the message.
            if (uiHandler == null) uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // progress polling (what 13) carries its Timer in obj, not a message
                    Message2 message = msg.obj instanceof Message2 ? (Message2) msg.obj : null;
                    // For what 13 the row is found from the message serialized in the data bundle
                    // under the key message. For the other codes it is found from obj when that is
                    // a Message2.
                    TransferHolder holder = findHolder(msg.what == 13 ? Message2.parse(msg.getData().getString("message")) : message);
                    // Codes 3 and 5 work on the list or the uploader and need no visible row.
                    // Every other code is dropped when no attached row shows that message, for
                    // example after it scrolled out of view.
                    if (holder == null && msg.what != 3 && msg.what != 5) {
                        return true;
                    }
                    switch (msg.what) {
                        // Code 0 reports a finished transfer. Media messages get the full success
                        // view; others just lose the spinner and the status icon.
                        case 0:
                            if (AppHelper.isMediaMessage(message)) {
                                showSuccess(holder, message);
                            } else {
                                holder.progressBar.setVisibility(View.GONE);
                                holder.statusIcon.setVisibility(View.GONE);
                            }
                            break;

                        // Code 1 reports a failure. Media messages get the retry view, others only
                        // show the status icon.
                        case 1:
                            Message2 message2 = (Message2) msg.obj;
                            if (AppHelper.isMediaMessage(message2)) {
                                showFailed(holder, message2);
                            } else {
                                holder.progressBar.setVisibility(View.GONE);
                                holder.statusIcon.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Code 2 carries a progress update. Anything but a media Message2 in obj
                        // is ignored.
                        case 2:
                            Object obj = msg.obj;
                            if (obj == null || !(obj instanceof Message2)) {
                                break;
                            }
                            message2 = (Message2) msg.obj;
                            if (message2 == null || !AppHelper.isMediaMessage(message2)) {
                                break;
                            }
                            showProgress(holder, message2);

                            break;
                        // Code 3 swaps the message into the list and rebinds its row through
                        // notifyItemChanged.
                        case 3:
                            replaceMessage(message);
                            break;
                        // Code 5 comes from the status icon click installed by showFailed. Setting
                        // selectedUid before the upload keeps the default branch of
                        // updateSendState from marking this message FAIL when its row is rebound
                        // while it uploads.
                        case 5:
                            final Message2 retried = (Message2) msg.obj;
                            selectedUid = retried.uid;
                            MessageUploader.getInstance().upload(retried, selectedUid);
                            break;
                        // Code 13 shows the percentage from the parsed message. On SUCCESS or FAIL
                        // it also cancels the Timer carried in obj, which stops that timer's
                        // schedule.
                        case 13:
                            Bundle bundle = msg.getData();
                            message = Message2.parse(bundle.getString("message"));
                            // Clears the action, deadline and expiry views first, so only the
                            // progress views remain until the status check below.
                            hideStatusViews(holder);
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.percentText.setVisibility(View.VISIBLE);
                            holder.percentText.setText(message.progress + "%");
                            holder.progressBar.setProgress(message.progress);
                            if (message.status == MessageStatus.SUCCESS) {
                                showSuccess(holder, message);
                                Timer timer = (Timer) msg.obj;
                                timer.cancel();
                            } else if (message.status == MessageStatus.FAIL) {
                                showFailed(holder, message);
                                AppUtils.showToast(AppContext.instance.context.getString(R.string.send_fail) + AppContext.instance.context.getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG);
                                ((Timer) msg.obj).cancel();
                            }
                            break;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Binds an own transfer message's state, branching on the status ordinal: 0 shows success and
     * 1 failure. Ordinal 2 shows the loader's progress for media or starts a poller for other
     * types, and any other ordinal either marks the upload failed or starts it again. A null
     * imageCover returns before anything changes. Callers in this file pass a null request and
     * stateReady true.
     */
    public void updateSendState(AsyncLoader.LoadRequest request, TransferHolder holder, Message2 message,
                                CircleProgressBar progressBar, View imageCover, boolean stateReady, View v) {
        AppContext app = AppContext.instance;

        if (imageCover == null) {
            return;
        }
        // The thumbnail state is set before the status views, so showFailed and showProgress can
        // then override the image cover.
        updateThumb(holder, message, stateReady);
        switch (message.status.ordinal()) {
            case 0:
                showSuccess(holder, message);
                break;
            case 1:
                showFailed(holder, message);
                break;
            case 2:
                // A message already flagged z_msg_upd shows as sent without asking the loader or
                // starting a poller.
                if (message.getBoolean("z_msg_upd", false)) {
                    showSuccess(holder, message);
                    return;
                }
                if (AppHelper.isMediaMessage(message)) {
                    // A lookup that throws shows the failure and leaves request null, so the next
                    // check shows it again and returns.
                    if (request == null) {
                        try {
                            request = loader.obtainRequest(message, v);
                        } catch (Exception e) {
                            showFailed(holder, message);
                        }
                    }
                    if (request == null) {
                        showFailed(holder, message);
                        return;
                    }
                    // Uses the progressBar argument rather than holder.progressBar; every caller
                    // here passes the same view.
                    progressBar.setVisibility(View.VISIBLE);
                    holder.percentText.setVisibility(View.VISIBLE);
                    holder.percentText.setText(message.progress + "%");
                    progressBar.setProgress(message.progress);
                    if (message.status == MessageStatus.SUCCESS) {
                        showSuccess(holder, message);
                    } else if (message.status == MessageStatus.FAIL) {
                        showFailed(holder, message);
                        AppUtils.showToast(AppContext.instance.context.getString(R.string.send_fail) +
                                AppContext.instance.context.getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG);
                    } else {
                        showProgress(holder, message);
                    }
                    return;
                }
                // Non-media messages are polled instead. With one Timer per uid, rebinding the row
                // does not start a second poller for the same message.
                if (timers.containsKey(message.uid)) {
                    return;
                }
                // poll the send status every 500 ms
                Timer timer = new Timer();
                timers.put(message.uid, timer);
                // First run immediately, then every 500 ms until the timer is cancelled.
                timer.schedule(new MessageSendTask(this, message, timer), 0L, 500L);
                break;
            default:
                // For any other ordinal, a numeric z_msg_up_id of 0 or more, seen while
                // MessageActivity is current and for a message other than the last retried one,
                // marks it FAIL, saves it under the contact's uid and shows it failed. For example
                // 42 with a different selectedUid fails the message. An empty id, a negative one
                // or a non-number falls through and uploads again.
                String id = message.getString("z_msg_up_id", "");
                if (!TextUtils.isEmpty(id)) {
                    try {
                        long txid = Long.parseLong(message.getString("z_msg_up_id", "-1"));
                        if (!(txid < 0) && app.currentActivity instanceof MessageActivity && !message.uid.equals(selectedUid)) {
                            message.status = MessageStatus.FAIL;
                            MessageDao.saveItem(((MessageActivity) app.currentActivity).contact.uid, message);
                            showFailed(holder, message);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                // Fallback: hide the status icon, show the spinner and hand the message to the
                // uploader along with the last retried uid.
                holder.statusIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                MessageUploader.getInstance().upload(message, selectedUid);
                break;
        }
    }

    /**
     * Sets the image cover, the play icon and whether the content image takes clicks. For images
     * the cover follows stateReady. For other types stateReady is forced true for video, audio and
     * any message from another user, so only an own message of another type can end disabled.
     * Audio and video then get a play badge over a visible cover.
     */
    public void updateThumb(TransferHolder holder, Message2 message, boolean stateReady) {
        if (holder.thumbCover == null) return;
        if (message.item.type == ContentType.IMAGE) {
            if (stateReady) {
                holder.thumbCover.setVisibility(View.VISIBLE);
            } else {
                holder.thumbCover.setVisibility(View.GONE);
            }
        } else {
            holder.thumbCover.setVisibility(View.GONE);
            if (holder.playIcon != null) {
                holder.playIcon.setVisibility(View.GONE);
            }
            if ((message.item.type == ContentType.VIDEO || message.item.type == ContentType.AUDIO) && !stateReady) {
                stateReady = true;
            }
            if (!message.user.equals(UserProfile.currentUid)) {
                stateReady = true;
            }
            holder.contentImage.setEnabled(stateReady);
            if (stateReady) {
                if (message.item.type == ContentType.AUDIO) {
                    holder.playIcon.setImageDrawable(holder.playIcon.getResources().getDrawable(R.drawable.zapya_info_music_play));
                    holder.thumbCover.setVisibility(View.VISIBLE);
                    holder.playIcon.setVisibility(View.VISIBLE);
                } else if (message.item.type == ContentType.VIDEO) {
                    holder.playIcon.setImageDrawable(holder.playIcon.getResources().getDrawable(R.drawable.zapya_info_movie_play));
                    holder.thumbCover.setVisibility(View.VISIBLE);
                    holder.playIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows a finished transfer: progress, percentage, action and deadline are hidden, and the
     * status icon too for own messages. A media message then shows its deadline from expiredTime
     * when isLinkValid accepts the URL. If not, it shows the expired overlay and the image stops
     * taking clicks. Images also drop the cover.
     */
    public void showSuccess(TransferHolder holder, Message2 message) {

        holder.progressBar.setVisibility(View.GONE);
        holder.percentText.setVisibility(View.GONE);
        holder.actionView.setVisibility(View.GONE);
        holder.deadlineText.setVisibility(View.GONE);
        if (message.user.equals(UserProfile.currentUid)) {
            holder.statusIcon.setVisibility(View.GONE);
        }
        holder.expiredView.setVisibility(View.GONE);
        if (AppHelper.isMediaMessage(message)) {
            FileMessage fileMessage = new FileMessage(message);
            boolean urlValid = isLinkValid(fileMessage);
            if (urlValid) {
                showDeadline(fileMessage.expiredTime, holder.deadlineText);
                holder.deadlineText.setVisibility(View.VISIBLE);
            } else {
                holder.contentImage.setClickable(false);
                if (holder.expiredView != null) {
                    holder.expiredView.setVisibility(View.VISIBLE);
                }
            }
            if (message.item.type == ContentType.IMAGE) {
                holder.thumbCover.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the retry state: the ring stays visible at the last progress value and the action view
     * carries the retry icon.
     */
    public void showFailed(TransferHolder holder, Message2 message) {
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressBar.setProgress(message.progress);
        holder.percentText.setVisibility(View.GONE);
        holder.actionView.setVisibility(View.VISIBLE);
        holder.actionIcon.setImageResource(R.drawable.info_card_retry_p);
        //发送状态显示
        if (message.user.equals(UserProfile.currentUid)) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            // Each call installs a new listener that captures this message. A click posts what 5
            // to uiHandler, whose handler records selectedUid and restarts the upload.
            holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = message;
                    uiHandler.sendMessage(msg);
                }
            });
        }
        holder.deadlineText.setVisibility(View.GONE);
        holder.expiredView.setVisibility(View.GONE);
        // Images keep the cover over the thumbnail while failed.
        if (message.item.type == ContentType.IMAGE) {
            holder.thumbCover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows an active transfer. A progress of 37 prints 37% and sets the ring to the same value.
     * The action and deadline are hidden, and the status icon too for own messages.
     */
    public void showProgress(TransferHolder holder, Message2 message) {
        holder.actionView.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.percentText.setVisibility(View.VISIBLE);
        holder.percentText.setText(message.progress + "%");
        holder.progressBar.setProgress(message.progress);
        holder.deadlineText.setVisibility(View.GONE);
        if (message.user.equals(UserProfile.currentUid)) {
            holder.statusIcon.setVisibility(View.GONE);
        }
        if (message.item.type == ContentType.IMAGE) {
            holder.thumbCover.setVisibility(View.VISIBLE);
        }
        if (holder.expiredView != null) {
            holder.expiredView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every transfer status view. progressBar and percentText are dereferenced directly; the
     * other views are checked for null. bindReceiveState and the handler's what 13 call it before
     * showing the views for the current state.
     */
    public void hideStatusViews(TransferHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.percentText.setVisibility(View.GONE);
        if (holder.actionView != null) {
            holder.actionView.setVisibility(View.GONE);
        }
        if (holder.deadlineText != null) {
            holder.deadlineText.setVisibility(View.GONE);
        }
        if (holder.expiredView != null) {
            holder.expiredView.setVisibility(View.GONE);
        }
    }

    /**
     * Treats a URL as live unless it carries an e= expiry that has passed. An empty URL is never
     * valid; a URL without e= followed by digits always is.
     */
    public boolean isLinkValid(FileMessage fileMessage) {
        if (TextUtils.isEmpty(fileMessage.url)) {
            return false;
        }
        // Only the first match is read, and group 1 holds the digits alone. A digit run too long
        // for a long makes parseLong throw out of this method.
        Pattern pattern = Pattern.compile("e=(\\d+)");
        Matcher m = pattern.matcher(fileMessage.url);
        long endTime;
        if (m.find()) {
            endTime = Long.parseLong(m.group(1).trim());
        } else {
            return true;
        }
        // a 10-digit expiry is in seconds
        int length = m.group(1).trim().length();
        // For example e=1234567890 has ten digits and becomes 1234567890000 ms before the
        // comparison. A thirteen-digit value is compared as is.
        if (length == 10) {
            endTime = endTime * 1000;

        }
        // The link is valid strictly before the end time; equal or later counts as expired.
        if (System.currentTimeMillis() < endTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resizes the thumbnail container. Video takes its width and height from two dimension
     * resources and shows its duration; every other type gets a square of the normal thumb size
     * with the duration hidden. The cast needs thumbParent to sit in a RelativeLayout, and the row
     * must have set thumbParent and durationText, as SendFileHolder does.
     */
    public void applyThumbSize(TransferHolder holder, ContentType type) {
        int width, height;
        if (type == ContentType.VIDEO) {
            width = holder.thumbParent.getResources().getDimensionPixelSize(R.dimen.article_post_et_h);
            height = holder.thumbParent.getResources().getDimensionPixelSize(R.dimen.remote_transfer_thumb_video_height);
            holder.durationText.setVisibility(View.VISIBLE);
        } else {
            width = holder.thumbParent.getResources().getDimensionPixelSize(R.dimen.remote_transfer_thumb_normal_size);
            height = width;
            holder.durationText.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbParent.getLayoutParams();
        params.width = width;
        params.height = height;
        holder.thumbParent.setLayoutParams(params);
    }

    /**
     * Writes the save-until label, a non-breaking space, and the formatted date inside a coloured
     * font tag, rendered through Html.fromHtml. A null view does nothing. If the lookup or the
     * formatting throws, result stays empty and the text is cleared.
     */
    public void showDeadline(Long expiredTime, TextView deadline) {
        if (deadline != null) {
            String result = "";
            try {
                String info = deadline.getResources().getString(R.string.save_to);
                result = info + " &nbsp;<font color='#3d3c3b'>" + AppUtils.formatDate(expiredTime) + "</font>";

            } catch (Exception e) {
            }
            deadline.setText(Html.fromHtml(result));
        }
    }

    /**
     * Binds a received transfer message. A local file that exists for a message not yet SUCCESS
     * marks the row ready and returns after updateThumb. Otherwise the loader is asked for the
     * download state. The request argument is not used; it is fetched again.
     */
    public void bindReceiveState(TransferHolder holder, String path, Message2 message, AsyncLoader.LoadRequest request, View v) {
        hideStatusViews(holder);
        // Read through the negation: this branch runs only when path is non-null, the resolved
        // file exists and the status is not SUCCESS.
        if (!(path == null || !AppUtils.resolveFile(path).exists() || message.status == MessageStatus.SUCCESS)) {
            if (message.item.type == ContentType.APP) {
                String apkInfo = message.getString("z_msg_apk_info", null);
                if (!TextUtils.isEmpty(apkInfo)) {
                    // pkg comes from FileUtil.extractBraceContent of the info string; the
                    // extractParenInt result is not kept.
                    String pkg = FileUtil.extractBraceContent(apkInfo);
                    FileUtil.extractParenInt(apkInfo);
                    Context context = AppContext.instance.context;
                    if (context != null) {
                        // probe the installed package; the result is not used
                        synchronized (CategoryUtil.class) {
                            PackageManager packageManager = context.getPackageManager();
                            try {
                                packageManager.getPackageInfo(pkg, PackageManager.GET_CONFIGURATIONS);
                            } catch (PackageManager.NameNotFoundException e) {
                            } catch (Exception e) {
                                // If the flagged lookup fails with anything other than
                                // NameNotFoundException, a plain lookup with flags 0 is tried and
                                // its failure ignored.
                                try {
                                    packageManager.getPackageInfo(pkg, 0);
                                } catch (Exception e2) {
                                }
                            }
                        }
                    }
                }
            }
            // Ready state: stateReady true enables the content image and shows play badges for
            // audio and video.
            updateThumb(holder, message, true);
            return;
        }
        // Not local yet, or already SUCCESS: the row starts from the not-ready thumbnail state.
        // Since the sender is someone else, updateThumb still forces non-image types to ready.
        updateThumb(holder, message, false);
        if (AppHelper.isMediaMessage(message)) {
            FileMessage fileMessage = new FileMessage(message);
            boolean isUrlValid = isLinkValid(fileMessage);
            if (isUrlValid) {
                if (holder.sizeText != null) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                }
                if (holder.expiredView != null) {
                    holder.expiredView.setVisibility(View.GONE);
                }
                // The passed-in request is dropped so the loader is always asked for the current
                // one.
                request = null;
                try {
                    request = loader.obtainRequest(message, v);
                } catch (Exception e) {
                    // On an exception the failure is shown and request stays null. The code below
                    // then still shows the deadline and the action over it.
                    showFailed(holder, message);
                }

                if (request != null) {
                    // Loader status 20 falls through to the download prompt below. 8 and 9 show
                    // progress, 0 shows success, and any other value shows the retry state.
                    switch (request.status) {
                        case 20:
                            break;

                        case 9:
                        case 8:
                            showProgress(holder, message);
                            return;

                        case 0:
                            showSuccess(holder, message);
                            return;

                        default:
                            showFailed(holder, message);
                            return;
                    }
                }
                // no request, or status 20: show the deadline and the action
                showDeadline(fileMessage.expiredTime, holder.deadlineText);
                if (holder.sizeText != null) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                }
                if (holder.deadlineText != null) {
                    holder.deadlineText.setVisibility(View.VISIBLE);
                }
                // On file rows, setData has already bound this action view to a
                // MessageClickListener for the message.
                holder.actionView.setVisibility(View.VISIBLE);
                holder.actionIcon.setVisibility(View.VISIBLE);
            } else {
                // Expired link: the image stops taking clicks, the size is hidden and the expired
                // overlay is shown.
                holder.contentImage.setClickable(false);
                if (holder.sizeText != null) {
                    holder.sizeText.setVisibility(View.GONE);
                }
                if (holder.expiredView != null) {
                    holder.expiredView.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Row for the file-layout view types 9 and 10, sent and received. setData splits by content
     * type into video, generic file, and a last branch that installs or launches app packages and
     * opens anything else.
     */
    public class SendFileHolder extends TransferHolder {
        public SendFileHolder(View v, final ItemEventListener listener) {
            super(v, listener);
            rootView = v;
            clickArea = (LinearLayout) v.findViewById(R.id.ll_click_area);
            playIcon = (ImageView) v.findViewById(R.id.chatting_status_btn);
            thumbParent = v.findViewById(R.id.thumb_parent);
            durationText = (TextView) v.findViewById(R.id.chatting_length_iv);
            contentImage = (ImageView) v.findViewById(R.id.chatting_content_iv);
            thumbCover = v.findViewById(R.id.thumb_cover);
            percentText = (TextView) v.findViewById(R.id.percentage);
            progressBar = (CircleProgressBar) v.findViewById(R.id.progressBar);
            titleText = (TextView) v.findViewById(R.id.chatting_title);
            statusIcon = (ImageView) v.findViewById(R.id.msg_status);
            sizeText = (TextView) v.findViewById(R.id.chatting_size_iv);
            deadlineText = (TextView) v.findViewById(R.id.deadline);
            actionView = v.findViewById(R.id.action);
            actionIcon = (ImageView) v.findViewById(R.id.action_icon);
            expiredView = v.findViewById(R.id.lose_efficacy);
            // The tag lets setData read this holder back from rootView.
            v.setTag(this);
            // A long press on the click area raises the same item event 2 as a long press on the
            // row in BaseMessageHolder.
            clickArea.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onItemEvent(2, getPosition(), data);
                    return false;
                }
            });

        }

        @Override
        public void setData(final Message2 u) {
            final AppContext app = AppContext.instance;
            this.data = u;
            AvatarImageLoader.loadAvatarById(avatarView, u.user);
            // Tags the row with its message so onLoadProgress can tell whether a loader callback
            // still belongs to the message this recycled view shows.
            itemView.setTag(R.id.glide_custom_view_target_tag, u);
            // The same object as this holder, read back from the tag set in the constructor.
            final TransferHolder holder = (TransferHolder) rootView.getTag();
            //视频
            if (u.item.type == ContentType.VIDEO) {
                ChatAdapter.this.applyThumbSize(holder, u.item.type);
                FileMessage fileMessage = new FileMessage(u);
                final String path;
                final String url;
                // Own messages use the sent copy's path and received ones the download path; the
                // URL is the same either way.
                if (u.user.equals(UserProfile.currentUid)) {
                    path = fileMessage.sendPath;
                    url = fileMessage.url;
                } else {
                    path = fileMessage.recvPath;
                    url = fileMessage.url;
                }
                final String fileName = fileMessage.name;
                String size = CategoryUtil.formatSize(fileMessage.size);
                // Length is taken as whole seconds. For example 125 gives minutes 2 and seconds 5
                // and prints 02:05, and a minute count above 99 prints with more digits.
                int seconds = (int) fileMessage.length;
                int minutes = seconds / 60;
                seconds %= 60;
                String duration = String.format("%02d:%02d", minutes, seconds);
                // The action view gets a listener bound to this message and its local path.
                holder.actionView.setOnClickListener(new MessageClickListener(ChatAdapter.this, u, path));
                contentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(path)) {
                            AppUtils.openFile(path);
                        }

                    }
                });
                titleText.setText(fileName);
                // Glide loads the local file when a path is known and the remote URL otherwise.
                if (!TextUtils.isEmpty(path)) {
                    Glide.with(app.context).load(path).into(contentImage);
                } else {
                    Glide.with(app.context).load(url).into(contentImage);
                }
                if (duration != null) {
                    holder.durationText.setText(duration);
                    holder.durationText.setVisibility(View.VISIBLE);
                }
                if (u.user.equals(UserProfile.currentUid)) {
                    if (size != null) {
                        holder.sizeText.setText(size);
                    }

                    // A null request makes updateSendState ask the loader itself when the message
                    // is media.
                    ChatAdapter.this.updateSendState(null, holder, u, holder.progressBar, holder.thumbCover, true, itemView);
                } else {
                    // A received file already on disk shows its actual length rather than the size
                    // in the message.
                    if (path != null && AppUtils.resolveFile(path).exists()) {
                        String fileSize = CategoryUtil.formatSize(AppUtils.resolveFile(path).length());
                        holder.sizeText.setText(fileSize);
                    }
                    ChatAdapter.this.bindReceiveState(holder, path, u, null, itemView);
                }
            } else if (u.item.type == ContentType.FILE) {
                //文件
                FileMessage fileMessage = new FileMessage(u);

                String path = null;
                String size = null;
                String fileName = null;

                // Path, name and size are only filled for media messages. Otherwise they stay null
                // and the title and size views get null.
                if (AppHelper.isMediaMessage(u)) {
                    if (u.user.equals(UserProfile.currentUid)) {
                        path = fileMessage.sendPath;
                    } else {
                        path = fileMessage.recvPath;
                    }
                    fileName = fileMessage.name;
                    size = CategoryUtil.formatSize(fileMessage.size);
                }
                // A copy that is never reassigned, so the anonymous click listener can capture it.
                String filePath = path;
                holder.actionView.setOnClickListener(new MessageClickListener(ChatAdapter.this, u, filePath));
                holder.contentImage.setImageDrawable(app.context.getDrawable(R.drawable.es_chat_item_file));
                holder.titleText.setText(fileName);
                holder.sizeText.setText(size);
                holder.contentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openFile(filePath);
                    }
                });

                if (u.user.equals(UserProfile.currentUid)) {
                    ChatAdapter.this.updateSendState(null, holder, u, holder.progressBar, holder.thumbCover, true, itemView);
                } else {
                    if (filePath != null && AppUtils.resolveFile(filePath).exists()) {
                        String fileSize = CategoryUtil.formatSize(AppUtils.resolveFile(filePath).length());
                        holder.sizeText.setText(fileSize);
                    }
                    ChatAdapter.this.bindReceiveState(holder, filePath, u, null, itemView);
                }
            } else {
                // Remaining content types: app packages get the install-or-launch click below, and
                // any other type just opens its file.
                FileMessage fileMessage = new FileMessage(u);
                String apkPath;
                if (u.user.equals(UserProfile.currentUid)) {
                    apkPath = fileMessage.sendPath;
                } else {
                    apkPath = fileMessage.recvPath;
                }
                // Never VIDEO on this branch, so the thumbnail is sized square with the duration
                // hidden.
                ChatAdapter.this.applyThumbSize(holder, u.item.type);
                String fileName = fileMessage.name;
                String size = CategoryUtil.formatSize(fileMessage.size);
                holder.titleText.setText(fileName);
                holder.sizeText.setText(size);
                holder.contentImage.setImageDrawable(app.context.getDrawable(R.mipmap.ic_comm_apk));
                holder.contentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppContext app = AppContext.instance;
                        // Nothing happens for non-media messages.
                        if (!AppHelper.isMediaMessage(u)) {
                            return;
                        }
                        FileMessage fileMessage = new FileMessage(u);
                        if (u.item.type == ContentType.APP) {
                            if (!TextUtils.isEmpty(apkPath)) {
                                String savePath = apkPath;
                                File file = new File(savePath);
                                boolean exist = false;
                                // With the archive on disk, its package name and version code are
                                // read. exist becomes true when an installed package of that name
                                // has the same or a higher version code. If the archive can't be
                                // parsed, info is null and the dereference lands in the outer
                                // catch, so exist stays false and the install path runs.
                                if (file.exists()) {
                                    try {
                                        PackageInfo info = app.application.getPackageManager().getPackageArchiveInfo(savePath, 0);
                                        String packageName = info.packageName;
                                        int versionCode = info.versionCode;
                                        synchronized (InstallUtils.class) {
                                            PackageManager packageManager = app.application.getPackageManager();
                                            try {
                                                exist = packageManager.getPackageInfo(packageName, 0).versionCode >= versionCode;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                exist = false;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // check if a newer version of this file has been installed
                                if (exist) {
                                    PackageManager pm = app.application.getPackageManager();
                                    PackageInfo info = pm.getPackageArchiveInfo(savePath, 0);
                                    String pkgName = (info != null ? info.packageName : "");
                                    try {
                                        // Launches the installed app unless the package is this
                                        // app itself. Any exception from the lookup or the launch
                                        // shows a cannot-open toast.
                                        if (!pkgName.equals(app.application.getPackageName())) {
                                            Intent intent = pm.getLaunchIntentForPackage(pkgName);
                                            app.currentActivity.startActivity(intent);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AppUtils.showShortToast(R.string.comm_cannot_open_app);
                                    }
                                } else {
                                    Uri uri = AppUtils.getFileUri(new File(savePath));
                                    //Android 8.0以上权限判断
                                    boolean requestInstallPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
                                    if (requestInstallPermission) {
                                        // When the application info can't be read, the target is
                                        // taken as M. That skips the permission check and installs
                                        // directly.
                                        int target = Build.VERSION_CODES.M;
                                        try {
                                            ApplicationInfo applicationInfo = app.context.getApplicationContext().getApplicationInfo();
                                            if (applicationInfo != null)
                                                target = applicationInfo.targetSdkVersion;
                                        } catch (Exception e) {
                                        }
                                        if (target >= Build.VERSION_CODES.O) {
                                            // With permission to request installs it installs at
                                            // once. Otherwise it shows a dialog whose
                                            // InstallCallback gets the same URI. Either way it
                                            // returns before the install below.
                                            if (app.context.getPackageManager().canRequestPackageInstalls()) {
                                                InstallUtils.install(uri);
                                            } else {
                                                ConfirmDialog dialog = new ConfirmDialog(app.currentActivity);
                                                dialog.layoutRes = R.layout.dialog_note2;
                                                dialog.setMessage(R.string.install_app_tips);
                                                dialog.listener = new InstallCallback(uri);
                                                dialog.show();
                                            }
                                            return;
                                        }
                                    }
                                    // Reached below Android O, or when the target SDK is below O.
                                    InstallUtils.install(uri);
                                }
                            }
                        } else {
                            // Non-APP types on this branch open the file at its path when there is
                            // one.
                            if (!TextUtils.isEmpty(apkPath)) {
                                AppUtils.openFile(apkPath);
                            }
                        }
                    }
                });
                holder.actionView.setOnClickListener(new MessageClickListener(ChatAdapter.this, u, apkPath));
                if (u.user.equals(UserProfile.currentUid)) {
                    ChatAdapter.this.updateSendState(null, holder, u, holder.progressBar, holder.thumbCover, true, itemView);
                } else {
                    if (apkPath != null && AppUtils.resolveFile(apkPath).exists()) {
                        String fileSize = CategoryUtil.formatSize(AppUtils.resolveFile(apkPath).length());
                        holder.sizeText.setText(fileSize);
                    }
                    ChatAdapter.this.bindReceiveState(holder, apkPath, u, null, itemView);
                }
            }

        }
    }

    /**
     * Binds image messages in both directions, with their transfer state as file rows have it.
     */
    public class SendImageHolder extends TransferHolder {

        /**
         * Image rows leave thumbParent, playIcon, durationText, titleText and sizeText unset. Only
         * the status paths that skip those views, or check them for null, may run on them.
         */
        public SendImageHolder(View v, final ItemEventListener listener) {
            super(v, listener);
            rootView = v;
            contentImage = (ImageView) v.findViewById(R.id.iv_sendPicture);
            thumbCover = v.findViewById(R.id.iv_sendPictureCover);
            percentText = (TextView) v.findViewById(R.id.percentage);
            progressBar = (CircleProgressBar) v.findViewById(R.id.progressBar);
            deadlineText = (TextView) v.findViewById(R.id.deadline);
            actionView = v.findViewById(R.id.action);
            actionIcon = (ImageView) v.findViewById(R.id.action_icon);
            clickArea = (LinearLayout) v.findViewById(R.id.container);
            expiredView = v.findViewById(R.id.lose_efficacy);
            statusIcon = (ImageView) v.findViewById(R.id.msg_status);
            v.setTag(this);
            // The long press sits on the image itself here and raises event 2 like the row does.
            contentImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onItemEvent(2, getPosition(), data);
                    return false;
                }
            });

        }

        @Override
        public void setData(final Message2 u) {
            final AppContext app = AppContext.instance;
            this.data = u;
            AvatarImageLoader.loadAvatarById(avatarView, u.user);
            itemView.setTag(R.id.glide_custom_view_target_tag, u);
            final TransferHolder holder = (TransferHolder) rootView.getTag();
            FileMessage fileMessage = new FileMessage(u);
            // Non-media messages bind nothing beyond the avatar and the tag.
            if (AppHelper.isMediaMessage(u)) {
                String path;
                if (u.user.equals(UserProfile.currentUid)) {
                    path = fileMessage.sendPath;
                } else {
                    path = fileMessage.recvPath;
                }
                String url = fileMessage.url;
                // A one-entry list shared by the preview intent and AppCache, holding whichever
                // source was loaded.
                final ArrayList<String> mSelectedImages = new ArrayList<>();
                RequestOptions options = new RequestOptions().dontAnimate();
                // Own images prefer the local path and fall back to the URL. Received images
                // always load from the URL, without the dontAnimate options.
                if (u.user.equals(UserProfile.currentUid)) {
                    if (!TextUtils.isEmpty(path)) {
                        Glide.with(app.context).load(path).apply(options).into(contentImage);
                        mSelectedImages.add(path);
                    } else {
                        Glide.with(app.context).load(url).apply(options).into(contentImage);
                        mSelectedImages.add(url);
                    }
                } else {
                    Glide.with(app.context).load(url).into(contentImage);
                    mSelectedImages.add(url);
                }

                contentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppContext app = AppContext.instance;
                        // Opens the preview at index 0 with the one photo; the list is also put in
                        // AppCache under photos.
                        Intent intent = new PhotoPreviewIntent(app.context);
                        intent.putExtra("extra_current_item", 0);
                        AppCache.getInstance().put("photos", mSelectedImages);
                        intent.putStringArrayListExtra("extra_selected_photos", mSelectedImages);
                        intent.putExtra("skip_code", 1001);
                        intent.putExtra("hide_code", Boolean.TRUE);
                        app.currentActivity.startActivity(intent);
                    }
                });
                if (u.user.equals(UserProfile.currentUid)) {
                    ChatAdapter.this.updateSendState(null, holder, u, holder.progressBar, holder.thumbCover, true, itemView);
                } else {
                    ChatAdapter.this.bindReceiveState(holder, path, u, null, itemView);
                }
            }
        }
    }


    /**
     * Own GIF rows add a send spinner and a failure icon on top of GifHolder's image, both set
     * from the status ordinal in setData.
     */
    public static class SendGifHolder extends GifHolder {
        public final ImageView statusIcon;
        public final ProgressBar pendingBar;

        public SendGifHolder(View v, final ItemEventListener listener) {
            super(v, listener);

            statusIcon = (ImageView) v.findViewById(R.id.msg_status);
            pendingBar = (ProgressBar) v.findViewById(R.id.pb_sending);

            // Clicking the failure icon raises item event 6 with this position and message.
            statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemEvent(6, getPosition(), data);
                }
            });
        }


        @Override
        public void setData(final Message2 u) {
            super.setData(u);

            // Ordinal 0 hides both indicators and 1 shows the failure icon. 2 and 3 show the
            // spinner and keep the GIF visible. Any other ordinal leaves both views as the
            // recycled row had them.
            switch (u.status.ordinal()) {
                case 0:
                    statusIcon.setVisibility(View.GONE);
                    pendingBar.setVisibility(View.GONE);
                    break;

                case 2:
                case 3:
                    gifView.setVisibility(View.VISIBLE);
                    statusIcon.setVisibility(View.GONE);
                    pendingBar.setVisibility(View.VISIBLE);
                    break;

                case 1:
                    statusIcon.setVisibility(View.VISIBLE);
                    pendingBar.setVisibility(View.GONE);
                    break;
            }
        }

    }


    /**
     * Loads a GIF into gifView, using the TextItem's text as the Glide source.
     */
    public static class GifHolder extends BaseMessageHolder {
        public final ImageView gifView;

        public GifHolder(View v, final ItemEventListener listener) {
            super(v, listener);

            gifView = (ImageView) v.findViewById(R.id.gif_image);
        }

        @Override
        public void setData(final Message2 u) {
            this.data = u;
            AvatarImageLoader.loadAvatarById(avatarView, u.user);

            // Items that are not a TextItem leave the image as it was.
            if (u.item instanceof TextItem) {
                // Grey placeholder while loading and an error drawable on failure.
                // DiskCacheStrategy.ALL caches both the source data and the decoded result.
                RequestOptions options = new RequestOptions()
                        .placeholder(R.color.black_400)
                        .error(R.drawable.default_error)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                Glide.with(gifView).load(((TextItem) u.item).text).apply(options).into(gifView);
            }
        }
    }

    /**
     * Own text rows, with the same ordinal-driven spinner and failure icon as SendGifHolder. A
     * click on the icon also raises event 6.
     */
    public static class SendTextHolder extends TextHolder {
        public final ImageView statusIcon;
        public final ProgressBar pendingBar;

        public SendTextHolder(View v, final ItemEventListener listener) {
            super(v, listener);

            statusIcon = (ImageView) v.findViewById(R.id.msg_status);
            // pb_sending is the spinner shown while the status ordinal is 2 or 3.
            pendingBar = (ProgressBar) v.findViewById(R.id.pb_sending);

            statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemEvent(6, getPosition(), data);
                }
            });
        }

        @Override
        public void setData(Message2 u) {
            super.setData(u);

            switch (u.status.ordinal()) {
                case 0:
                    statusIcon.setVisibility(View.GONE);
                    pendingBar.setVisibility(View.GONE);
                    break;

                case 2:
                case 3:
                    statusIcon.setVisibility(View.GONE);
                    pendingBar.setVisibility(View.VISIBLE);
                    break;

                case 1:
                    statusIcon.setVisibility(View.VISIBLE);
                    pendingBar.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Shows the TextItem's text. Any other item leaves the text view unchanged.
     */
    public static class TextHolder extends BaseMessageHolder {
        public final TextView messageText;

        public TextHolder(View v, final ItemEventListener listener) {
            super(v, listener);

            // The text layouts must hold a TextView with id message.
            messageText = (TextView) v.findViewById(R.id.message);
        }

        @Override
        public void setData(final Message2 u) {
            this.data = u;
            AvatarImageLoader.loadAvatarById(avatarView, u.user);

            ContentItem item = u.item;

            if (item instanceof TextItem) {
                messageText.setText(((TextItem) item).text);
            }
        }
    }

    /**
     * Base of every chat bubble: it finds the avatar, reports a long press on the whole row as
     * item event 2, and reloads the avatar on event 100.
     */
    public static class BaseMessageHolder extends ItemViewHolder<Message2> {

        public final ImageView avatarView;

        public BaseMessageHolder(View v, final ItemEventListener listener) {
            super(v, listener);

            avatarView = (ImageView) v.findViewById(R.id.avatar);

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onItemEvent(2, getPosition(), data);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        @Override
        public void onNotify(int eventId, int arg, Object obj) {
            // Event 100 carries a UserProfile in obj, and the avatar is reloaded from that
            // profile.
            if (eventId == 100) {
                AvatarImageLoader.loadAvatar(avatarView, (UserProfile) obj);
            }
        }


        @Override
        public void setData(final Message2 u) {
            this.data = u;
            AvatarImageLoader.loadAvatarById(avatarView, u.user);
        }
    }

    /**
     * Uses the time-line layout, whose root must be a TextView, to show the have_join string
     * filled with the TextItem's text. The item must be a TextItem, or the cast throws.
     */
    public static class JoinNoticeHolder extends ItemViewHolder {
        public JoinNoticeHolder(View v, final ItemEventListener listener) {
            super(v, listener);
            // Clears the row's click listener.
            v.setOnClickListener(null);
        }

        @Override
        public void setData(Object obj) {
            Message2 u = (Message2) obj;
            this.data = u;
            String notice = AppContext.instance.context.getResources().getString(R.string.have_join, ((TextItem) u.item).text);
            ((TextView) itemView).setText(notice);
        }
    }

    /**
     * Shows the TimeItem's time, formatted by AppUtils, as the row's only text. The item must be a
     * TimeItem and the layout root a TextView.
     */
    public static class TimeHolder extends ItemViewHolder {
        public TimeHolder(View v, final ItemEventListener listener) {
            super(v, listener);
            v.setOnClickListener(null);
        }

        @Override
        public void setData(Object obj) {
            Message2 u = (Message2) obj;
            this.data = u;
            ((TextView) itemView).setText(AppUtils.formatDateTimeWithTime(((TimeItem) u.item).time));
        }
    }

    /**
     * Loader callback: copies the loader progress into the attached message and saves it under
     * chatUid. The row is rebound only if the view still shows that message. A null view or a
     * request without a message ends it early.
     */
    @Override
    public void onLoadProgress(AsyncLoader.LoadRequest request, Object view) {
        View v = (View) view;
        if (v == null) return;
        Message2 message = (Message2) request.attachInfo;
        if (message == null) return;
        // The message this view shows now, as tagged in setData. After recycling it can differ
        // from request.attachInfo.
        Message2 shownMessage = (Message2) (v).getTag(R.id.glide_custom_view_target_tag);
        message.progress = (int) request.progress;
        // An own upload that ended in a status of UploadManager.onFailure (3, 4, 7 or 10) marks
        // the copy FAIL before it is saved, so the FAIL stored there stands.
        if ((request.status == 3 || request.status == 4 || request.status == 7 || request.status == 10) && message.user.equals(UserProfile.currentUid)) {
            message.status = MessageStatus.FAIL;
        }
        // Saved before the INPROGRESS change below, so the store keeps the earlier status while
        // the copy used for rebinding shows INPROGRESS.
        MessageDao.saveItem(chatUid, message);
        // A status of 9 on an own message marks it INPROGRESS. Received messages keep the status
        // they already have.
        if (request.status == 9 && message.user.equals(UserProfile.currentUid)) {
            message.status = MessageStatus.INPROGRESS;
        }
        // A recycled view that now shows another message is left alone, and only media messages
        // are swapped in.
        if (shownMessage.uid.equals(message.uid) && (AppHelper.isMediaMessage(message))) {
            replaceMessage(message);
        }
    }

    /**
     * The attached row that shows the message with this uid, or null.
     */
    public TransferHolder findHolder(Message2 message) {
        // Returns the first attached transfer row whose bound message has the same uid. A null
        // message returns null.
        for (Object holder : holders) {
            if (message != null && holder instanceof TransferHolder && ((TransferHolder) holder).data != null
                    && message.uid.equals(((TransferHolder) holder).data.uid)) {
                return (TransferHolder) holder;
            }
        }
        return null;
    }

    /**
     * Puts the message at every position with the same uid and notifies each one, so duplicates
     * are all updated. No match changes nothing.
     */
    public void replaceMessage(Message2 message) {
        for (int pos = 0; pos < items.size(); pos++) {
            if (message.uid.equals(((Message2) items.get(pos)).uid)) {
                items.set(pos, message);
                notifyItemChanged(pos);
            }
        }
    }
}

/*
 * Builds a WeChat media message from the given object, title and description, attaches an optional
 * thumbnail, and posts it through the IWXAPI as one SendMessageToWX request for the chosen scene.
 */
package app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;

/**
 * Sends one WeChat share request off the main thread (AppUtils.shareToWeChat). The thumbnail is
 * thumbBmp, or else the picture at thumbPath, scaled down to THUMB_SIZE and sent as JPEG bytes.
 */
public final class ShareRunnable implements Runnable {
    private static final int THUMB_SIZE = 150;

    public final WXMediaMessage.IMediaObject mediaObject;
    public final String title;
    public final String message;
    public final String typeid;
    public final int scene;
    public final Bitmap thumbBmp;
    public final IWXAPI api;
    public final String thumbPath;
    public final Context context;

    public ShareRunnable(WXMediaMessage.IMediaObject mediaObject, String title, String message, String typeid, int scene,
                         Bitmap thumbBmp, IWXAPI api, String thumbPath, Context context) {
        this.mediaObject = mediaObject;
        this.title = title;
        this.message = message;
        this.typeid = typeid;
        this.scene = scene;
        this.thumbBmp = thumbBmp;
        this.api = api;
        this.thumbPath = thumbPath;
        this.context = context;
    }

    @Override
    public void run() {
        WXMediaMessage msg = new WXMediaMessage(mediaObject);
        msg.title = title;
        msg.description = message;

        Bitmap bmp = thumbBmp;
        if (bmp == null && thumbPath != null) {
            // decodeFile returns null for a missing or unreadable file, and the message then goes
            // without a thumbnail.
            bmp = BitmapFactory.decodeFile(thumbPath);
        }
        if (bmp != null) {
            // Scales to a fixed 150 by 150 square whatever the aspect ratio, so a 600x300 picture
            // is squashed to a square. JPEG at quality 85 keeps the byte count small.
            Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
            msg.thumbData = out.toByteArray();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Appending the current milliseconds gives each send its own transaction id, e.g. typeid
        // img at time 1000 gives img1000, so two shares of the same type differ.
        req.transaction = typeid + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }
}

/*
 * Intent preset to open PhotoPreviewActivity from the given context, with any extras added by the
 * caller.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;

import com.brivanix.kuaibao.msg.PhotoPreviewActivity;

public class PhotoPreviewIntent extends Intent {

    public PhotoPreviewIntent(Context packageContext) {
        super(packageContext, PhotoPreviewActivity.class);
    }

}

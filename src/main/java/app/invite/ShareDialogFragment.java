/*
 * Dialog that shows a name and a code and shares them to WeChat as a web page link. show packs the
 * name, code and share type into the arguments, and onViewCreated reads them back, dismissing the
 * dialog if name or code is missing. On share, the type picks the title and summary strings, and
 * the launcher icon drawn on white becomes the thumbnail bitmap.
 */
package app.invite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.brivanix.kuaibao.gp.R;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import app.base.BaseDialogFragment;
import app.core.Logger;
import app.util2.AppUtils;
import app.widget.CodeView;

public class ShareDialogFragment extends BaseDialogFragment {
    public String name;
    public String code;
    /**
     * Appended to the share link as the value of its type parameter.
     */
    public int shareType;

    /**
     * Null once the view is gone, and never set when the arguments were rejected.
     */
    public CodeView codeView;

    /**
     * shareType is stored under "what". 0 shares a group code; any other
     * value shares a care code.
     */
    public static void show(FragmentManager manager, String name, String code, int shareType) {
        Bundle data = new Bundle();
        data.putString("name", name);
        data.putString("code", code);
        data.putInt("what", shareType);

        ShareDialogFragment dialog = new ShareDialogFragment();
        dialog.setArguments(data);
        dialog.show(manager, "sharing");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_code, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        codeView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle data = getArguments();

        if (data != null) {
            name = data.getString("name");
            code = data.getString("code");
            shareType = data.getInt("what");
        }

        // Both are required; click listeners are set only when both are present, so a dismissed
        // dialog never reaches the share branch of onClick.
        if (name != null && code != null) {
            view.findViewById(R.id.cancel).setOnClickListener(this);
            view.findViewById(R.id.share).setOnClickListener(this);

            ((TextView) view.findViewById(R.id.name)).setText(name);

            codeView = new CodeView(view);
            codeView.setCode(code);
        }
        else {
            dismiss();
            String str = "argument illegal: name=" + name + "; code=" + code;
            Logger.warn("ShareCodeFragment", str);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.cancel) {
            dismiss();
        }
        else if (id == R.id.share) {
            // The code fills the page name and shareType follows "type=", so code AB12 with type 1
            // gives a link ending in AB12.html?type=1.
            String url = String.format("https://share.example/v1/app/share/%s.html?type=", code) + shareType;
            String title;
            String desc;
            if (shareType == 0) {
                title = getString(R.string.share_group_title);
                desc = getString(R.string.share_group_summary, code);
            } else {
                title = getString(R.string.share_care_title);
                desc = getString(R.string.share_care_summary, code);
            }
            Context context = getContext();
            Drawable drawable = context.getDrawable(R.mipmap.ic_launcher);

            // The bitmap takes the icon's intrinsic size, and setBounds makes draw fill it
            // exactly.
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, width, height);
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // White is drawn first so that transparent parts of the icon come out white in the
            // thumbnail.
            canvas.drawColor(Color.WHITE);
            drawable.draw(canvas);

            AppUtils.shareToWeChat(new WXWebpageObject(url), title, desc, bmp, null, 0 , "webpage");
        }
        else {
            // Any other clicked view also closes the dialog.
            dismiss();
        }
    }
}

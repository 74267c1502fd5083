/*
 * Shows a QR code that links the current user to a group for care, along with the scan tips. The
 * group id and name are read from the arguments. The link text is built from
 * UserProfile.currentUid and the group id, and createQrBitmap turns it into a square bitmap 200 dp
 * on a side. The tips string is restyled so that only its first line keeps the layout's text size.
 */
package app.invite;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.base.BaseFragment;
import app.model.UserProfile;
import app.security.AppSettings;

public class CareQrFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_care_qr, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String groupId;
        String groupName = "";

        Bundle data = getArguments();
        if (data != null) {
            groupName = data.getString("name");
            groupId = data.getString("uid");
        }
        else {
            groupId = "";
        }

        ((TextView) view.findViewById(R.id.group_title)).setText(groupName);

        ImageView qrView = view.findViewById(R.id.qr_image);
        float density = getResources().getDisplayMetrics().density;
        // 200 dp converted to pixels; at density 2.0 this gives 400, so the bitmap is 400 by 400.
        int size = (int) (200 * density);

        String str = "kuaibao://care?userId=" + UserProfile.currentUid + "&groupId=" + groupId;
        // createQrBitmap returns null when encoding fails, which leaves the image view with no
        // bitmap.
        qrView.setImageBitmap(createQrBitmap(str, size, size));

        TextView tipsView = view.findViewById(R.id.tips);
        String tips = getString(R.string.tips_scan_care_code);
        // pos marks the end of the first line; with no newline the tips view keeps the text set by
        // the layout.
        int pos = tips.indexOf('\n');

        // text after the first line is shown in a smaller size
        if (pos != -1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(tips);
            // 14 sp is converted to pixels for the current display, and the span runs from just
            // after the newline to the end of the text.
            ssb.setSpan(new AbsoluteSizeSpan((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    14, getResources().getDisplayMetrics())), pos + 1, tips.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tipsView.setText(ssb);
        }

        // Shown only when AppSettings.huaweiChannel is set; otherwise the view is left as laid out.
        if (AppSettings.huaweiChannel) {
            view.findViewById(R.id.tips_manual).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Encodes text as a black on white QR code of the given size in pixels, or returns null when
     * the text cannot be encoded.
     */
    public static Bitmap createQrBitmap(String text, int width, int height) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            // One ARGB value per pixel in row-major order, so pixel (x, y) sits at y * width + x;
            // for width 400, pixel (3, 2) is index 803.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // BitMatrix.get takes the column first, then the row; a set module is drawn
                    // black.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }
}

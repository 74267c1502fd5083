/*
 * Base for map fragments that show user avatars as bitmaps; subclasses decide how to show, focus,
 * remove and clear them. onViewCreated loads a background drawable whose intrinsic size becomes
 * the base avatar size, and reads a stored country. loadAvatar fetches a circle-cropped image with
 * Glide, or falls back to a text avatar when the profile has no avatar URL. loadLetterAvatar draws
 * the text bitmap onto the background and hands it to showAvatar. bindMembers loads avatars for
 * members that can manage, or keeps the group in pendingGroup while there is no view.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseFragment;
import app.core.AppContext;
import app.media.cache.ContactRepository;
import app.image.AvatarImageLoader;
import app.model.GroupInfo;
import app.model.GroupMember;
import app.model.UserProfile;
import app.util2.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;

public abstract class AvatarFragment extends BaseFragment {

    /**
     * Base avatar size in pixels, taken from the background drawable in onViewCreated; scaleBitmap
     * compares widths against it.
     */
    public int bitmapWidth;
    public int bitmapHeight;
    public Drawable avatarBackground;
    public String country;
    public boolean cameraMoved;
    public final ArrayList<String> waitingUids = new ArrayList<>();
    public GroupInfo pendingGroup;

    public abstract void focusAvatar(String uid);

    public abstract void removeAvatar(String uid);

    public abstract void showAvatar(String uid, Bitmap bitmap);

    public abstract void clearAvatars();

    /**
     * Only the width is compared. With enlarge, a base-size bitmap grows by 1.3, e.g. 100x100 becomes
     * 130x130, and any other width is returned unchanged. Without enlarge, any other width is scaled
     * back to base size.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, boolean enlarge) {
        if (enlarge) {
            if (bitmap.getWidth() == bitmapWidth) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth * 1.3f), (int) (bitmapHeight * 1.3f), false);
            }
        } else {
            if (bitmap.getWidth() != bitmapWidth) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
            }
        }
        return bitmap;
    }

    public void loadAvatar(final String uid) {
        UserProfile u = ContactRepository.getProfile(uid);
        if (u.avatar == null || u.avatar.isEmpty()) {
            loadLetterAvatar(uid);
        } else {
            // 30 dp in pixels, e.g. density 2.0 gives 60; override asks Glide for that size before
            // the circle crop.
            int w = (int) (30 * getResources().getDisplayMetrics().density);
            AvatarImageLoader.AvatarCallback<Bitmap> callback = new UidCallback<>(this, uid);

            RequestBuilder rb = Glide.with(this).asBitmap();
            // RequestBuilder is used raw here, so each chained call is cast back to it.
            rb = (RequestBuilder) rb.load(u.avatar).override(w);
            rb = (RequestBuilder) rb.circleCrop();

            // The target receives the loaded bitmap; the callback it is given holds this fragment
            // and the uid, so the result can be tied to its avatar.
            AvatarImageLoader.AvatarBitmapTarget target = new AvatarImageLoader.AvatarBitmapTarget<>(callback);
            rb.into(target);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        avatarBackground = null;
        // Runs after avatarBackground is nulled, so a bindMembers call from here on only stores
        // the group as pending.
        clearAvatars();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Drawable d = getResources().getDrawable(R.mipmap.bg_avatar, null);
        avatarBackground = d;
        // The background's intrinsic size fixes the base avatar size used by scaleBitmap and
        // composeAvatar.
        bitmapWidth = d.getIntrinsicWidth();
        bitmapHeight = d.getIntrinsicHeight();
        // Bounds from the origin make draw() in composeAvatar fill the whole new bitmap.
        avatarBackground.setBounds(0, 0, bitmapWidth, bitmapHeight);
        country = AppUtils.getStringPref(AppContext.instance.context, "pref_app", "country", null);
    }

    public final void loadLetterAvatar(String uid) {
        String name;
        int color;
        // The current user gets the "me" string and a fixed colour; anyone else gets the display
        // name, or up to the first two characters of the uid when it is empty, e.g. "ab12" gives
        // "ab" and "a" gives "a".
        if (UserProfile.currentUid.equals(uid)) {
            name = getString(R.string.me);
            color = 0xffb272fd;
        } else {
            UserProfile u = ContactRepository.getProfile(uid);
            name = ContactRepository.getDisplayName(u);
            if (name.isEmpty())
                name = uid.substring(0, Math.min(2, uid.length()));
            color = u.loadState;
        }
        Bitmap bitmap = AvatarImageLoader.createTextAvatar(getContext(), name, 30, color);
        bitmap = composeAvatar(bitmap);
        showAvatar(uid, bitmap);
    }

    public final Bitmap composeAvatar(Bitmap bitmap) {
        int w = avatarBackground.getIntrinsicWidth();
        Bitmap ret = Bitmap.createBitmap(w, avatarBackground.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(ret);
        avatarBackground.draw(canvas);

        int src_w = bitmap.getWidth();
        int src_h = bitmap.getHeight();
        // The text bitmap is centred horizontally and set 4 dp from the top, e.g. background 100
        // px wide and bitmap 60 px gives x = 20; density 3 gives y = 12. src and dst have the same
        // size, so nothing is scaled.
        int x = (w - src_w) / 2;
        int y = (int) (4 * getResources().getDisplayMetrics().density);
        Rect dst = new Rect(x, y, x + src_w, y + src_h);
        Rect src = new Rect(0, 0, src_w, src_h);
        canvas.drawBitmap(bitmap, src, dst, paint);

        return ret;
    }

    public void bindMembers(GroupInfo group) {
        // avatarBackground is non-null only between onViewCreated and onDestroyView, so it serves
        // as the check that a view exists.
        if (avatarBackground != null) {
            clearAvatars();
            // Only members whose canManage() is true get an avatar.
            for (GroupMember m : group.members)
                if (m.canManage())
                    loadAvatar(m.uid);
        } else {
            // Kept so the group can be bound once a view exists.
            pendingGroup = group;
        }
    }

    /** Carries the fragment and the uid of an avatar load to AvatarImageLoader's target. */
    public static class UidCallback<T> implements AvatarImageLoader.AvatarCallback<T> {
        public final AvatarFragment fragment;
        public final String uid;

        public UidCallback(AvatarFragment fragment, String uid) {
            this.fragment = fragment;
            this.uid = uid;
        }
    }
}

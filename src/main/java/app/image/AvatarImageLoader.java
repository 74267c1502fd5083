/*
 * Draws and loads circular avatar bitmaps: letter avatars on a coloured circle, drawable-backed
 * bitmaps with a text label, a default placeholder avatar, and profile pictures fetched through
 * Glide. loadAvatar picks the path. A null profile shows the divider colour. A null avatar value
 * gets a letter avatar. Any other value goes to Glide with a circle crop. Generated bitmaps are
 * kept in one static LruCache that initCache creates lazily, so anything reading the cache must
 * call initCache first. AvatarBitmapTarget passes Glide results to an AvatarFragment through a
 * UidCallback and falls back to that fragment's letter avatar when a load fails.
 */
package app.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.widget.ImageView;

import com.brivanix.kuaibao.gp.R;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import app.map.AvatarFragment;
import app.map.AvatarFragment.UidCallback;
import app.model.UserProfile;
import app.media.cache.ContactRepository;
import app.core.Logger;

import java.util.Objects;

public class AvatarImageLoader
{

    /**
     * Null until initCache runs. Keys are either a letter string from loadAvatar or
     * "resId-drawableResId" from loadResourceBitmap, and size is counted in bytes by
     * ImageLruCache.
     */
    public static LruCache<String, Bitmap> cache;

    /**
     * Converts sizeDp to pixels and truncates it for the bitmap edge, so 40dp at density 2.0 gives
     * an 80px square. The text size is half of sizeDp, read as sp (40 gives 20sp). The result is
     * not cached here.
     */
    public static Bitmap createTextAvatar(Context context, String text, int sizeDp,int color)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, dm);
        int edge = (int) size;
        Bitmap bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(bitmap);
        // draw Oval
        paint.setColor(color);
        // The oval fills the whole square bitmap, so it is drawn as a circle.
        canvas.drawOval(0, 0, size, size, paint);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) sizeDp / 2, dm);
        paint.setTextSize(px);
        drawCenteredText(canvas,size,size,text,paint);
        return bitmap;
    }

    /**
     * initCache must run before the cache lookup, because the cache is null on first use. The key
     * holds both ids, so one drawable with two different labels gets two entries. A cached bitmap
     * is returned as the same shared instance on every call.
     */
    public static Bitmap loadResourceBitmap(Context context,int resId,int drawableResId)
    {
        initCache(context);
        String text = context.getString(resId);
        String key = resId+"-"+drawableResId;
        // try get from cache
        Bitmap bitmap = cache.get(key);
        if (bitmap == null)
        {
            Drawable drawable = context.getDrawable(drawableResId);
            // The bitmap takes the drawable's natural size. Bitmap.createBitmap rejects a width or
            // height of zero or less, so the drawable needs a positive intrinsic size.
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, width, height);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.draw(canvas);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // The label is a fixed 12sp, scaled by the user's font scale through scaledDensity.
            float px = 12 * dm.scaledDensity;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(px);
            AvatarImageLoader.drawCenteredText(canvas,width,height,text,paint);

            cache.put(key,bitmap);
        }
        return bitmap;
    }

    /**
     * Builds a 78dp square with a translucent circle and centres the site_custom mipmap icon
     * inside it. The result is built fresh on each call and never cached.
     */
    public static Bitmap createDefaultAvatar(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int edge = (int)(78 * dm.density);
        Bitmap bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Integer half of the edge. At density 3.0 the edge is 234px, so r is 117 and the circle
        // touches all four sides.
        int r = (edge / 2);
        // draw circle
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x336334FB);
        canvas.drawCircle(r,r,r,paint);
        Drawable drawable = context.getDrawable(R.mipmap.site_custom);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, width, height);
        // Moves the origin so the icon's centre lands on the circle's centre. A 96px icon with r =
        // 117 is drawn from offset 69.
        canvas.translate(r-width/2.0f,r-height/2.0f);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Sets the caller's paint to white as a side effect. The text is centred on its measured
     * width. For the baseline, the ascent-to-descent box is centred and then moved down by its
     * height minus the descent. With viewHeight 80, ascent -18 and descent 5, the box height is 23
     * and startY = 28.5 + 23 - 5 = 46.5.
     */
    public static void drawCenteredText(Canvas canvas, float viewWidth, float viewHeight, String text, Paint paint){
        // update text paint
        paint.setColor(Color.WHITE);
        // draw text to the Canvas center
        float textWidth = paint.measureText(text);
        float startX = (viewWidth - textWidth)/2;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float textHeight = fontMetrics.descent-fontMetrics.ascent;
        float startY = (viewHeight - textHeight) / 2 + textHeight - fontMetrics.descent;
        canvas.drawText(text, startX, startY, paint);
    }

    public static void loadAvatar(final ImageView avatarView, UserProfile profile)
    {
        if (profile != null)
        {
            Logger.info("MyImageLoader","loadAvatar avatar="+profile.avatar);
            String name;
            // load name avatar
            if (profile.avatar == null)
            {
                // A profile whose uid equals UserProfile.currentUid is labelled with the "me"
                // string instead of a contact name.
                if (UserProfile.currentUid.equals(profile.uid))
                {
                    name = avatarView.getContext().getString(R.string.me);
                }
                else
                {
                    name = ContactRepository.getDisplayName(profile);
                }

                // A loadState of 0 means no colour has been picked yet. One of the first three
                // ContactRepository.colors entries is chosen from System.nanoTime() % 3. It is
                // stored on the profile so later calls reuse the same colour.
                if (profile.loadState==0)
                {
                    profile.loadState = ContactRepository.colors[(int) (System.nanoTime() % 3)];
                }
                int color = profile.loadState;

                // build letter
                String letter="";
                // If the first character is below 128, up to the first two characters are used
                // ("Alice" gives "Al", "J" gives "J"). Otherwise the last character is used. A
                // null or empty name leaves the letter empty.
                if (name != null && !name.isEmpty())
                {
                    if (name.charAt(0)<128)
                    {
                        int to = Math.min(2,name.length());
                        letter = name.substring(0,to);
                    }
                    else
                    {
                        int len = name.length();
                        letter = name.substring(len-1,len);
                    }
                }

                Bitmap bitmap = null;
                if (!letter.isEmpty())
                {
                    initCache(avatarView.getContext());
                    // The cache key is the letter alone, so every profile with the same letters
                    // shares the first bitmap drawn for them, in whatever colour was used then.
                    bitmap = cache.get(letter);
                    if (bitmap==null)
                    {
                        bitmap = createTextAvatar(avatarView.getContext(), letter, 40,color);
                        cache.put(letter,bitmap);
                    }
                }
                // The bitmap stays null when the letter is empty, which clears the view.
                avatarView.setImageBitmap(bitmap);

            }
            // load avatar image
            else
            {
                // Hands profile.avatar to Glide as the model. The divider colour shows until the
                // load finishes, and the result is cropped to a circle.
                RequestManager imageLoader = com.bumptech.glide.Glide.with(avatarView);
                RequestBuilder<Drawable> fileLoad = imageLoader.load(profile.avatar);
                fileLoad
                        .placeholder(R.color.divider)
                        .circleCrop()
                        .into(avatarView);
            }
        }
        else
        {
            Logger.info("MyImageLoader","loadAvatar info null");
            avatarView.setImageResource(R.color.divider);
        }
    }

    /**
     * Whatever getProfile returns is passed straight on, so a null profile shows the divider
     * colour.
     */
    public static void loadAvatarById(ImageView avatarView, String id)
    {
        UserProfile info = ContactRepository.getProfile(id);
        loadAvatar(avatarView, info);
    }

    /**
     * Uses double-checked locking so that concurrent first calls create only one cache. The budget
     * is the memory class divided by 16, in MB, clamped to 1–16. A memory class of 256 gives 16
     * MB, 512 is cut to 16, and 8 gives 0, which is raised to 1.
     */
    public static void initCache(Context context)
    {
        if (cache == null)
        {
            synchronized (AvatarImageLoader.class)
            {
                if (cache == null)
                {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    int memClass = am.getMemoryClass();
                    int targetMem = memClass / 16;
                    if (targetMem > 16)
                    {
                        targetMem = 16;
                    }
                    else if (targetMem == 0)
                    {
                        targetMem = 1;
                    }
                    cache = new ImageLruCache(1024 * 1024 * targetMem);
                }
            }
        }
    }

    /**
     * Declares no methods. AvatarBitmapTarget casts any instance it gets to UidCallback.
     */
    public interface AvatarCallback<T>{

    }

    /**
     * A Glide target for bitmap loads. The callback must be a UidCallback and the resource must be
     * a Bitmap, or the casts below throw ClassCastException.
     */
    public static class AvatarBitmapTarget<T> extends com.bumptech.glide.request.target.CustomTarget<T>
    {
        public final AvatarCallback<T> callback;

        public AvatarBitmapTarget(AvatarCallback<T> callback)
        {
            this.callback = callback;
        }

        @Override
        public void onResourceReady(T resource, com.bumptech.glide.request.transition.Transition<? super T> transition)
        {
            // The null check follows the cast, so a null callback fails here before the fragment
            // is touched.
            UidCallback uidCallback = (UidCallback) callback;
            Objects.requireNonNull(uidCallback);
            Bitmap bitmap = (Bitmap) resource;
            AvatarFragment fragment = uidCallback.fragment;
            // The fragment composes the final avatar from the downloaded bitmap and then shows it
            // under the callback's uid.
            Bitmap avatar = fragment.composeAvatar(bitmap);
            fragment.showAvatar(uidCallback.uid,avatar);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable)
        {
            UidCallback uidCallback = (UidCallback) callback;
            // On failure, the fragment draws its own letter avatar for the same uid.
            uidCallback.fragment.loadLetterAvatar(uidCallback.uid);
        }

        /**
         * The target keeps no reference to the resource, so there is nothing to release when Glide
         * clears it.
         */
        @Override
        public void onLoadCleared(Drawable placeholder)
        {

        }

    }
}

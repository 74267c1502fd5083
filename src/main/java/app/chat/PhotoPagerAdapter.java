/*
 * Pager of full-screen photo previews built from a list of paths. Each page is inflated fresh and
 * loads its image with Glide. It shows a play button for paths CategoryUtil types as 3. When
 * selectable, it also shows a selection icon, set to the selected drawable for paths found in
 * selectedPaths. Selection taps change the selectedPhotos list of the PhotoPreviewActivity behind
 * the SelectListener, not selectedPaths. Because getItemPosition returns POSITION_NONE, every
 * notifyDataSetChanged rebuilds all pages.
 */
package app.chat;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.msg.PhotoPreviewActivity;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.util2.AppUtils;
import app.core.AppContext;
import app.util.CategoryUtil;

public class PhotoPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    /**
     * One page per entry; the constructor replaces this list with the caller's.
     */
    public List<String> paths = new ArrayList<>();

    /**
     * Read only when a page is created, to choose its first icon.
     */
    public List<String> selectedPaths = new ArrayList<>();

    public boolean selectable;

    public LayoutInflater inflater;

    public ClickListener clickListener;

    public SelectListener selectListener;

    /**
     * The last flag is not stored; only selectable is kept.
     */
    public PhotoPagerAdapter(List<String> imgList, List<String> selectedImgs, boolean selectable, boolean hideBottomBar) {
        this.paths = imgList;
        this.selectedPaths = selectedImgs;
        this.selectable = selectable;
        // Both this inflater and the Glide loads use whichever activity is current when they run.
        this.inflater = LayoutInflater.from(AppContext.instance.currentActivity);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.item_preview, container, false);
        PhotoView iv = (PhotoView) view.findViewById(R.id.iv_pager);
        ImageView selectIc = (ImageView) view.findViewById(R.id.previe_select);
        ImageView videoButton = (ImageView) view.findViewById(R.id.video_status_btn);
        // The icon appears only when selectable, and its drawable changes only on a match;
        // otherwise it keeps the layout's default. The scan stops at the first equal path.
        if (selectable) {
            selectIc.setVisibility(View.VISIBLE);
            for (String item : selectedPaths) {
                if (paths.get(position).equals(item)) {
                    selectIc.setImageDrawable(AppUtils.getResources().getDrawable(R.drawable.sel));
                    break;
                }
            }
        }
        if (CategoryUtil.getFileType(paths.get(position)) == 3) {
            videoButton.setVisibility(View.VISIBLE);
            // On a video page, tapping the play button opens the file through AppUtils; an empty
            // path is ignored.
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (!TextUtils.isEmpty(paths.get(position))) {
                        AppUtils.openFile(paths.get(position));
                    }
                }
            });
        } else {
            videoButton.setVisibility(View.GONE);
        }
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .error(R.mipmap.default_error);
        // A failed load shows the default error image.
        com.bumptech.glide.Glide.with(AppContext.instance.currentActivity).load(paths.get(position)).apply(options).into(iv);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickListener listener = clickListener;
                if (listener != null) {
                    Objects.requireNonNull((PhotoPreviewActivity) listener);
                }
            }
        });
        selectIc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectListener listener = selectListener;
                if (listener != null) {
                    // Selection state lives in the activity: its photos list is indexed by this
                    // page's position, so it must line up with paths for the icon to match.
                    PhotoPreviewActivity activity = ((PhotoPreviewActivity.SelectHandler) listener).activity;
                    // With nothing selected, the photo is added without a limit check. Otherwise a
                    // selected photo is removed, and an unselected one is added only while the
                    // count is below maxSelectCount. For example, with a maximum of 9 and 9
                    // already selected, tapping an unselected photo only shows a toast.
                    if (activity.selectedPhotos.size() > 0) {
                        if (activity.selectedPhotos.contains(activity.photos.get(position))) {
                            activity.selectedPhotos.remove(activity.photos.get(position));
                            selectIc.setImageDrawable(activity.getResources().getDrawable(R.drawable.unsel));
                            activity.updateDoneText();
                        } else if (activity.selectedPhotos.size() < activity.maxSelectCount) {
                            activity.selectedPhotos.add(activity.photos.get(position));
                            selectIc.setImageDrawable(activity.getResources().getDrawable(R.drawable.sel));
                            activity.updateDoneText();
                        } else {
                            AppUtils.showShortToast(R.string.msg_amount_limit);
                        }
                    } else {
                        activity.selectedPhotos.add(activity.photos.get(position));
                        selectIc.setImageDrawable(activity.getResources().getDrawable(R.drawable.sel));
                        activity.updateDoneText();
                    }
                }
            }
        });
        // The page view itself is the key object, which is why isViewFromObject() compares view == object.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned from instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
        // so the icons are redrawn from the lists.
        return POSITION_NONE;
    }

    /**
     * Marker interface; the only use shown casts it to PhotoPreviewActivity.SelectHandler.
     */
    public interface SelectListener {
    }

    public interface ClickListener {
    }
}

/*
 * Shows photo paths in a swipeable pager, with a title bar holding a page index and a done label.
 * onCreate reads the mode, selection limit and start page from the intent. It fills photos from a
 * weakly held list in AppCache or from an intent extra, copies the preselected paths, then
 * connects PhotoPagerAdapter and a page listener. That listener keeps currentIndex, the index
 * label and currentPhotoPaths in step with scrolling, and onBackPressed hands the selection back
 * only in mode 1000.
 */
package com.brivanix.kuaibao.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.view.ViewPagerFixed;

import app.base.BaseActivity;
import app.widget.AppCache;
import app.chat.PhotoPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PhotoPreviewActivity extends BaseActivity implements View.OnClickListener,
        PhotoPagerAdapter.ClickListener {

    public ViewPagerFixed viewPager;
    public TextView indexTextView;
    public TextView doneTextView;
    public RelativeLayout titleLayout;


    /**
     * Read from the skip_code extra; 1000 and 1001 take photos from AppCache and any other value
     * from extra_photos. Only 1000 shows the index and returns a result, and 1001 hides the done
     * label.
     */
    public int previewMode;
    public PhotoPagerAdapter pagerAdapter;
    public ArrayList<String> photos;
    public ArrayList<String> selectedPhotos;
    /**
     * Only onPageScrolled changes this, and it clears the list before each add, so the list holds
     * at most the one path under the current scroll.
     */
    public ArrayList<String> currentPhotoPaths;
    public int currentIndex = 0;
    /**
     * Comes from max_selected_photo, or 9 when that extra is absent; it is used only as the
     * denominator of the done label.
     */
    public int maxSelectCount;
    public boolean hideBottomBar;

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.left_image_view) {
                finish();
            return;
        } else if (v.getId() == R.id.right_text_view) {
            getIntent().getIntExtra("skip_code", 0);
            onBackPressed();
            return;
        }
        super.onClick(v);
    }

    public void updateDoneText() {
        // Example: 3 selected with maxSelectCount 9 gives 3/9, which fills the %s appended after
        // the done text. With nothing selected the plain done text is shown.
        if (previewMode == 1001) {
            doneTextView.setVisibility(View.GONE);
        } else if (selectedPhotos.size() > 0) {
            String count = selectedPhotos.size() + "/" + maxSelectCount;
            String str = getString(R.string.done) + "(%s)";
            doneTextView.setText(String.format(str, count));
        } else {
            doneTextView.setText(R.string.done);
        }
    }

    /**
     * Does nothing outside mode 1000. The label reads viewPager.getCurrentItem() rather than
     * position, so it shows the pager's current item: on item 0 of 5 photos image_index is
     * formatted with 1 and 5.
     */
    public void updateIndexText(final int position) {
        if (previewMode != 1000) {
            return;
        }
        currentIndex = position;
        indexTextView.setText(getString(R.string.image_index, (viewPager.getCurrentItem() + 1), photos.size()));
    }

    @Override
    public void onBackPressed() {
        // In modes other than 1000 no result is set before the activity closes.
        if (previewMode == 1000) {
            Intent i = new Intent();
            i.putExtra("preview_result", selectedPhotos);
            setResult(RESULT_OK, i);
        }
        super.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        findViewById(R.id.left_image_view).setOnClickListener(this);
        titleLayout = (RelativeLayout) findViewById(R.id.titleView);
        doneTextView = (TextView) findViewById(R.id.right_text_view);
        indexTextView = (TextView) findViewById(R.id.center_text_view);
        findViewById(R.id.right_text_view).setOnClickListener(this);
        maxSelectCount = getIntent().getIntExtra("max_selected_photo", 9);
        previewMode = getIntent().getIntExtra("skip_code", 0);
        hideBottomBar = getIntent().getBooleanExtra("hide_code", false);
        photos = new ArrayList<String>();
        viewPager = ((ViewPagerFixed) findViewById(R.id.vp_photos));

        // 预览路径
        currentPhotoPaths = new ArrayList<String>();

        // 图片列表以弱引用形式存放在缓存中
        if (previewMode == 1000) {
            // The cache holds the list only weakly, so if it has been collected reference.get()
            // returns null and the pager starts empty.
            final WeakReference<?> reference = (WeakReference<?>) AppCache.getInstance().entries.get("photos");
            final List<String> allPhotos = (List<String>) (reference != null ? reference.get() : null);
            if (allPhotos != null && allPhotos.size() > 0) {
                photos.addAll(allPhotos);
            }
        } else if(previewMode == 1001){
            final WeakReference<?> reference = (WeakReference<?>) AppCache.getInstance().entries.get("photos");
            final List<String> allPhotos = (List<String>) (reference != null ? reference.get() : null);
            if (allPhotos != null && allPhotos.size() > 0) {
                photos.addAll(allPhotos);
            }
            titleLayout.setBackgroundColor(getResources().getColor(R.color.white_alpha_50));
        } else {
            final ArrayList<String> paths = getIntent().getStringArrayListExtra("extra_photos");
            if (paths != null) {
                photos.addAll(paths);
            }
        }

        // 已选的图片
        selectedPhotos = new ArrayList<String>();
        final List<String> selectedList = getIntent().getStringArrayListExtra("extra_selected_photos");
        if (selectedList != null && selectedList.size() > 0) {
            selectedPhotos.addAll(selectedList);
        }
        // Must run after selectedPhotos is created and filled, because updateDoneText reads its
        // size.
        updateDoneText();
        // With hideBottomBar the adapter's two flags are false and true, otherwise true and false,
        // so they are never both true.
        if (hideBottomBar) {
            pagerAdapter = new PhotoPagerAdapter(photos, selectedPhotos, false, hideBottomBar);
        } else {
            pagerAdapter = new PhotoPagerAdapter(photos, selectedPhotos, true, false);
        }
        currentIndex = getIntent().getIntExtra("extra_current_item", 0);
        pagerAdapter.clickListener = this;
        pagerAdapter.selectListener = new SelectHandler(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        // Keeps up to five pages on each side of the current one alive, so nearby photos are not
        // torn down and rebuilt while swiping.
        viewPager.setOffscreenPageLimit(5);
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // ViewPager calls this repeatedly during a scroll, so the index and the single
                // current path are refreshed on each call.
                updateIndexText(position);
                String url = photos.get(position);
                currentPhotoPaths.clear();
                currentPhotoPaths.add(url);
            }

            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Sets the label for the starting page before any scroll callback has run.
        updateIndexText(currentIndex);
    }

    /**
     * Lets the pages' select marks edit this screen's selection.
     */
    public static class SelectHandler implements PhotoPagerAdapter.SelectListener {
        public final PhotoPreviewActivity activity;

        public SelectHandler(PhotoPreviewActivity activity) {
            this.activity = activity;
        }
    }
}

/*
 * Backs a ListView of image folders, with one extra row at position 0 that stands for all images.
 * A row at position i of 1 or more shows folders.get(i - 1), and getItem returns null for row 0.
 * Covers are loaded with Glide, resized to a square of coverSize pixels and center-cropped.
 * selectedIndex marks the row that shows its indicator; FolderItemClickListener changes it and
 * calls notifyDataSetChanged to redraw.
 */
package app.localfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.model.FolderInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class FolderAdapter extends BaseAdapter {

    public List<FolderInfo> folders = new ArrayList<FolderInfo>();
    public Context context;
    public LayoutInflater inflater;
    public int selectedIndex = 0;
    public int coverSize;

    public FolderAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Pixel size of the square cover, read once from a dimension resource and used as both the
        // Glide override width and height.
        this.coverSize = this.context.getResources().getDimensionPixelOffset(R.dimen.folder_cover_size);
    }

    @Override
    public int getCount() {
        // 多一个"所有图片" 项
        return folders.size()+1;
    }

    @Override
    public Object getItem(int i) {
        return i == 0 ? null:folders.get(i-1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FolderViewHolder holder;
        // A new row view creates its holder, which stores itself as the view tag; a recycled view
        // gets the same holder back from getTag.
        if(view == null) {
            view = inflater.inflate(R.layout.item_folder, viewGroup, false);
            holder = new FolderViewHolder(view);
        } else {
            holder = (FolderViewHolder)view.getTag();
        }

        if(holder != null) {
            if(i == 0) {
                holder.name.setText(context.getResources().getString(R.string.all_image));
                // The all-images row shows the sum of every folder's image count; for example,
                // folders of 12 and 30 images show 42.
                int imageCount = 0;
                if(folders != null && folders.size() > 0) {
                    for (FolderInfo folder:folders) {
                        imageCount += folder.images.size();
                    }
                }
                holder.size.setText(imageCount+"");

                // The all-images row borrows the first folder's cover; with no folders, no image
                // load is started.
                if(folders.size() > 0) {
                    FolderInfo folderInfo = folders.get(0);

                    RequestOptions requestOptions = new RequestOptions().
                            error(R.mipmap.default_error);
                    requestOptions = requestOptions.
                            override(coverSize, coverSize).
                            centerCrop();
                    Glide.with(context).load(new File(folderInfo.cover.path))
                            .apply(requestOptions).
                            into(holder.cover);
                }
            } else {
                FolderInfo folderInfo = i == 0 ? null:folders.get(i-1);
                holder.name.setText(folderInfo.name);
                // Folder rows add 张 after the count, while the all-images row shows the bare
                // number.
                holder.size.setText(folderInfo.images.size()+"张");

                RequestOptions requestOptions = new RequestOptions().
                        placeholder(R.mipmap.default_error).
                        error(R.mipmap.default_error);

                requestOptions = requestOptions.
                        override(coverSize, coverSize).
                        centerCrop();
                Glide.with(context).load(new File(folderInfo.cover.path))
                        .apply(requestOptions).
                        into(holder.cover);
            }

            // INVISIBLE rather than GONE keeps the indicator's space, so selected and unselected
            // rows share one layout.
            if(selectedIndex == i) {
                holder.indicator.setVisibility(View.VISIBLE);
            } else {
                holder.indicator.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    public class FolderViewHolder {
        public ImageView cover;
        public TextView name;
        public TextView size;
        public ImageView indicator;

        public FolderViewHolder(View v) {
            cover = v.findViewById(R.id.cover);
            name = v.findViewById(R.id.name);
            size = v.findViewById(R.id.size);
            indicator = v.findViewById(R.id.indicator);
            v.setTag(this);
        }
    }
}

package com.brivanix.kuaibao.setting;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import app.adapter.ItemEventListener;
import app.base.BaseActivity;
import app.model.PositionHolder;
import app.settings.preview.CodedPreviewLauncher;
import app.settings.preview.PictureAdapter;
import app.settings.preview.PreviewLauncher;

/**
 * The limit settings' pictures in a grid. A tap previews a picture (skip code 1000), a long press
 * previews it for the settings (skip code 10001).
 */
public class LimitActivity extends BaseActivity implements ItemEventListener {

    /**
     * The pictures by drawable id; PreviewSettingActivity shows them by index.
     */
    public static final int[] pictures = {R.drawable.limit_guide1, R.drawable.limit_guide2};

    public final PreviewLauncher previewLauncher = new PreviewLauncher(this);
    public final CodedPreviewLauncher codedPreviewLauncher = new CodedPreviewLauncher(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.limit);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        PictureAdapter adapter = new PictureAdapter(this);
        for (int picture : pictures) {
            adapter.add(new PositionHolder(picture));
        }
        list.setAdapter(adapter);
    }

    /**
     * Event 2 is PictureAdapter's long press; any other event is a tap.
     */
    @Override
    public void onItemEvent(int type, int position, Object data) {
        (type == 2 ? codedPreviewLauncher : previewLauncher).onItemEvent(type, position, data);
    }
}

package com.brivanix.kuaibao.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.base.BaseActivity;

/**
 * One of LimitActivity's pictures full screen, the one at extra_current_item. A tap closes it.
 */
public class PreviewSettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView picture = new ImageView(this);
        picture.setImageResource(LimitActivity.pictures[getIntent().getIntExtra("extra_current_item", 0)]);
        picture.setOnClickListener(this);
        setContentView(picture);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}

/*
 * Unlike the library's PhotoView, there is no setScale, attacher or three-argument constructor
 * here.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView (published on JitPack only, which no registry here serves): the preview
 * pages use it as a plain ImageView that fits its picture, without pinch zoom.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}

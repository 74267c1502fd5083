/*
 * Draws a ring whose stroke is a tenth of the view's shorter side. A half-transparent white full
 * circle is the track, then a white arc starts at the top and sweeps 3.6 degrees for each point of
 * progress. setProgress clamps the value and asks for a redraw.
 */
package com.brivanix.kuaibao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress of a transfer, 0 to 100.
 */
public class CircleProgressBar extends View {

    public int progress;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        // Values outside 0 to 100 are pinned to the nearer end: 150 draws a full ring, -5 an empty
        // one.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        // Insetting by a whole stroke keeps the half stroke outside the path inside the view: at
        // 100x100 the stroke is 10, the arc runs on 10..90 and paints 5..95.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(0x80FFFFFF);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(Color.WHITE);
        // -90 degrees is the top, and progress 25 sweeps 90 degrees round to the right-hand side.
        canvas.drawArc(bounds, -90, progress * 3.6f, false, paint);
    }
}

/*
 * Draws a row of dots centred across a strip at the bottom of the banner. The banner calls
 * onPageSelected with the page index and the page count; the method stores both and invalidates
 * the view, and onDraw then paints from those two fields.
 */
package app.view.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * One dot per banner page along the banner's bottom edge; the page in view has selectedColor,
 * the others unselectedColor.
 */
public class BannerIndicator extends View implements BannerPage {
    public int selectedColor = 0xffffffff;
    public int unselectedColor = 0x80ffffff;
    public int position;
    public int count;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BannerIndicator(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public ViewGroup.LayoutParams getParams() {
        float density = getResources().getDisplayMetrics().density;
        // The strip spans the banner's width and is 16 dp tall, converted to pixels with the
        // display density.
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (16 * density),
                Gravity.BOTTOM);
    }

    @Override
    public void onPageSelected(int position, int count) {
        this.position = position;
        this.count = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float step = 12 * density;
        // Dots sit 12 dp apart, so the row is centred by starting half its span left of the
        // middle: with 3 dots on a 360 px-wide view at density 1, x starts at (360 - 24) / 2 = 168
        // and the dots fall at 168, 180 and 192. A count of 0 draws nothing.
        float x = (getWidth() - (count - 1) * step) / 2;
        for (int i = 0; i < count; i++, x += step) {
            paint.setColor(i == position ? selectedColor : unselectedColor);
            // Each dot has a radius of 3 dp and is centred vertically in the strip.
            canvas.drawCircle(x, getHeight() / 2f, 3 * density, paint);
        }
    }
}

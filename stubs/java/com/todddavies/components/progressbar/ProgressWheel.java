// Stand-in for ProgressWheel (com.todddavies.components.progressbar): the library is not published in a registry reachable here.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring with an arc over it from the top, clockwise, as long as the progress in degrees (0 to 360). */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    /**
     * The library reads XML attributes like barColor; this stub ignores them and fixes colours.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int degrees) {
        progress = degrees;
        invalidate();
    }

    public void resetCount() {
        setProgress(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight()), bar = side / 10;
        RectF ring = new RectF((getWidth() - side) / 2 + bar, (getHeight() - side) / 2 + bar,
                (getWidth() + side) / 2 - bar, (getHeight() + side) / 2 - bar);
        paint.setStrokeWidth(bar);
        paint.setColor(0xFFDDDDDD);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(0xFF339BB9);
        canvas.drawArc(ring, -90, progress, false, paint);
    }
}

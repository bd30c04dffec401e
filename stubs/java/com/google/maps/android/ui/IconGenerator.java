// Stand-in for IconGenerator of android-maps-utils: it belongs to the Google Maps stand-in (Google Play services is not on these machines).
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Draws a content view over a background into a bitmap for a marker icon. */
public class IconGenerator {
    private final FrameLayout frame;

    public IconGenerator(Context context) {
        // No default bubble or text view, unlike the library's IconGenerator.
        frame = new FrameLayout(context);
    }

    public void setContentView(View contentView) {
        frame.removeAllViews();
        frame.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setBackground(Drawable background) {
        frame.setBackground(background);
    }

    public Bitmap makeIcon() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        frame.measure(unspecified, unspecified);
        int width = Math.max(1, frame.getMeasuredWidth()), height = Math.max(1, frame.getMeasuredHeight());
        frame.layout(0, 0, width, height);
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(icon));
        return icon;
    }
}

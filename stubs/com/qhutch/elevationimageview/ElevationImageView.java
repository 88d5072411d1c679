/*
 * Stand-in for com.qhutch:elevationimageview (not served): ElevationImageView, an ImageView whose
 * elevation shadow follows the shape of its picture. Here the framework's elevation shadow draws
 * it: the outline is taken from the picture's bounds instead of the view's background.
 */
package com.qhutch.elevationimageview;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

public class ElevationImageView extends AppCompatImageView {

    public ElevationImageView(Context context) {
        this(context, null);
    }

    public ElevationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Drawable drawable = getDrawable();
                if (drawable == null) {
                    outline.setEmpty();
                    return;
                }
                // Drawable bounds are in the image matrix' space; map them to the view.
                RectF mapped = new RectF(drawable.getBounds());
                getImageMatrix().mapRect(mapped);
                mapped.offset(getPaddingLeft(), getPaddingTop());
                // Only the picture's bounding rectangle, so transparent areas still cast shadow;
                // the library's shadow follows the picture's shape.
                outline.setRect(Math.round(mapped.left), Math.round(mapped.top),
                        Math.round(mapped.right), Math.round(mapped.bottom));
                outline.setAlpha(0.5f);
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        invalidateOutline();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        invalidateOutline();
        return changed;
    }
}

package com.zenvozo.android.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager used as a value picker that is scrolled through page by page. Pages next to the
 * selected one can be drawn smaller ({@link #setAnimationEnabled}) and faded
 * ({@link #setFadeEnabled}, {@link #setFadeFactor}), so the selected value stands out while its
 * neighbours stay in view.
 */
public class ScrollableViewPager extends ViewPager {

    /** Scale of a page one full page away from the centre when the animation is on. */
    private static final float MIN_SCALE = 0.7f;

    private boolean animationEnabled;
    private boolean fadeEnabled;
    private float fadeFactor = 0.5f;

    public ScrollableViewPager(@NonNull Context context) {
        super(context);
        init();
    }

    public ScrollableViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // false keeps the pages in their normal drawing order.
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(@NonNull View page, float position) {
                transform(page, position);
            }
        });
    }

    /**
     * Shrinks pages as they move away from the centre.
     */
    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
        refreshPages();
    }

    /**
     * Fades pages as they move away from the centre, down to {@link #setFadeFactor the fade
     * factor}.
     */
    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
        refreshPages();
    }

    /**
     * Opacity (0..1) of a page one full page away from the centre when fading is on.
     */
    public void setFadeFactor(float factor) {
        // Out-of-range values are clamped, e.g. 1.5 becomes 1.
        fadeFactor = Math.max(0f, Math.min(1f, factor));
        refreshPages();
    }

    /**
     * @param position the page's offset from the centre in pages: 0 selected, -1 left, 1 right
     */
    private void transform(View page, float position) {
        // Distance is capped at one page, so farther pages stay at the minimum. At 0.5 with both
        // effects on and the default factor, the scale is 0.85 and the alpha 0.75.
        float distance = Math.min(1f, Math.abs(position));
        float scale = animationEnabled ? 1f - (1f - MIN_SCALE) * distance : 1f;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(fadeEnabled ? 1f - (1f - fadeFactor) * distance : 1f);
    }

    /** Applies the current settings to the pages on screen without waiting for a scroll. */
    private void refreshPages() {
        int scrollX = getScrollX();
        int pageWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Decor views such as a tab strip are not pages and are never transformed.
            if (lp.isDecor) {
                continue;
            }
            // Position is in page widths: a child 540px right of the scroll, with 1080px pages, is
            // at 0.5. Before the first measure every page counts as centred.
            float position = pageWidth > 0
                    ? (float) (child.getLeft() - scrollX) / pageWidth
                    : 0f;
            transform(child, position);
        }
    }
}

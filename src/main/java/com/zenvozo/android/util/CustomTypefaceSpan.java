package com.zenvozo.android.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A {@link TypefaceSpan} that draws its text in a given {@link Typeface} (e.g. one loaded from a
 * font resource) instead of a family name. The style already on the text (bold/italic) is kept
 * by faking what the typeface itself lacks.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    /**
     * @param family family name passed to {@link TypefaceSpan}; the typeface is what is drawn
     * @param type   the typeface to draw with
     */
    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    /**
     * Drawing and measuring apply the same typeface, so measured widths match the drawn text.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, newType);
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf) {
        // A null typeface leaves the paint as it was.
        if (tf == null) {
            return;
        }
        Typeface old = paint.getTypeface();
        // A paint without a typeface counts as normal style.
        int oldStyle = old == null ? 0 : old.getStyle();
        // Only styles the old text had and tf lacks are faked. An old BOLD_ITALIC over a bold tf
        // gives fake = ITALIC, so only the skew is applied.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew leans the glyph tops to the right.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }
}

/*
 * Stand-in for at.grabner:circleprogress (not served): CircleProgressView, a View that draws a
 * progress ring (a rim, a bar over it showing value/max, thin inner and outer contour circles)
 * with a text in its middle. Drawing is done with the framework Canvas; animated values use
 * ValueAnimator. XML attributes are not read.
 */
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private static final long ANIMATION_DURATION_MS = 900;

    private float maxValue = 100f;
    private float currentValue = 0f;
    private ValueAnimator animator;

    private Direction direction = Direction.CW;
    private TextMode textMode = TextMode.PERCENT;
    private String text = "";

    private int[] barColors = {0xff009688};
    private int rimColor = 0xaa83d0c9;
    private int innerContourColor = Color.GRAY;
    private int outerContourColor = Color.GRAY;
    private int barWidth;
    private int rimWidth;
    private final float contourWidth;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    /**
     * attrs only reaches View; no custom attribute is read, so widths start at 16dp and colours at
     * the field defaults whatever the layout sets, unlike the library, whose view takes its bar,
     * rim, value and text settings from the layout's styled attributes.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        barWidth = Math.round(16 * density);
        rimWidth = Math.round(16 * density);
        contourWidth = Math.max(1f, density);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.BUTT);
        rimPaint.setStyle(Paint.Style.STROKE);
        contourPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    /** Shows the value at once, stopping any running animation. */
    public void setValue(float value) {
        if (animator != null) {
            animator.cancel();
        }
        currentValue = value;
        invalidate();
    }

    /** Moves the bar from its current value to the given one over a short animation. */
    public void setValueAnimated(float value) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(currentValue, value);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
        invalidate();
    }

    /**
     * One colour draws a solid bar; several are spread as a gradient along the ring.
     */
    public void setBarColor(int... barColors) {
        if (barColors.length > 0) {
            this.barColors = barColors.clone();
            updateShader();
            invalidate();
        }
    }

    public void setRimColor(int rimColor) {
        this.rimColor = rimColor;
        invalidate();
    }

    public void setInnerContourColor(int color) {
        this.innerContourColor = color;
        invalidate();
    }

    public void setOuterContourColor(int color) {
        this.outerContourColor = color;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    /** Width of the rim in pixels. */
    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        updateBounds();
        invalidate();
    }

    /** Width of the bar in pixels. */
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        updateBounds();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    /** The ring's centre line sits half the widest stroke in from the view's padded edges. */
    private void updateBounds() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        float inset = Math.max(barWidth, rimWidth) / 2f + contourWidth;
        float left = getPaddingLeft() + (width - diameter) / 2f + inset;
        float top = getPaddingTop() + (height - diameter) / 2f + inset;
        circleBounds.set(left, top, left + diameter - 2 * inset, top + diameter - 2 * inset);
        updateShader();
    }

    private void updateShader() {
        if (barColors.length > 1 && circleBounds.width() > 0) {
            SweepGradient gradient = new SweepGradient(circleBounds.centerX(), circleBounds.centerY(), barColors, null);
            // A sweep gradient starts at 3 o'clock; the bar starts at 12.
            Matrix rotation = new Matrix();
            rotation.setRotate(-90f, circleBounds.centerX(), circleBounds.centerY());
            gradient.setLocalMatrix(rotation);
            barPaint.setShader(gradient);
        } else {
            barPaint.setShader(null);
            barPaint.setColor(barColors[0]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (circleBounds.width() <= 0) {
            return;
        }
        float cx = circleBounds.centerX();
        float cy = circleBounds.centerY();
        float radius = circleBounds.width() / 2f;
        float half = Math.max(barWidth, rimWidth) / 2f;

        rimPaint.setColor(rimColor);
        rimPaint.setStrokeWidth(rimWidth);
        canvas.drawCircle(cx, cy, radius, rimPaint);

        float fraction = maxValue > 0 ? Math.max(0f, Math.min(1f, currentValue / maxValue)) : 0f;
        barPaint.setStrokeWidth(barWidth);
        float sweep = 360f * fraction * (direction == Direction.CCW ? -1 : 1);
        canvas.drawArc(circleBounds, -90f, sweep, false, barPaint);

        contourPaint.setStrokeWidth(contourWidth);
        contourPaint.setColor(outerContourColor);
        canvas.drawCircle(cx, cy, radius + half + contourWidth / 2f, contourPaint);
        contourPaint.setColor(innerContourColor);
        canvas.drawCircle(cx, cy, Math.max(0f, radius - half - contourWidth / 2f), contourPaint);

        String shown = textMode == TextMode.PERCENT ? Math.round(fraction * 100) + "%" : text;
        if (!shown.isEmpty()) {
            float innerRadius = Math.max(0f, radius - half - contourWidth);
            textPaint.setTextSize(innerRadius * 0.6f);
            float textWidth = textPaint.measureText(shown);
            if (textWidth > innerRadius * 1.6f) {
                textPaint.setTextSize(textPaint.getTextSize() * innerRadius * 1.6f / textWidth);
            }
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(shown, cx, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }
}

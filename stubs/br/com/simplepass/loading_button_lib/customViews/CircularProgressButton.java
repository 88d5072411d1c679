/*
 * Stand-in for br.com.simplepass:loading-button-android (not served): CircularProgressButton, a
 * button that turns into a spinning circle while work runs (startAnimation), then shows a filled
 * circle with an icon for the outcome (doneLoadingAnimation), and goes back to a plain button
 * (revertAnimation). Its background and text are put away while it is not a plain button, and
 * it takes no clicks then. Drawing uses the framework Canvas and ValueAnimator.
 */
package br.com.simplepass.loading_button_lib.customViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class CircularProgressButton extends AppCompatButton {

    private enum State {
        IDLE, PROGRESS, DONE
    }

    private static final long SPIN_DURATION_MS = 1000;
    private static final float SPINNER_SWEEP = 270f;

    private State state = State.IDLE;
    private CharSequence savedText;
    private Drawable savedBackground;
    private boolean savedClickable;

    private ValueAnimator spinner;
    private float spinnerAngle;
    private int doneColor;
    private Bitmap doneBitmap;

    private final Paint spinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF circle = new RectF();
    private final RectF iconBounds = new RectF();

    public CircularProgressButton(Context context) {
        this(context, null);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinnerPaint.setStyle(Paint.Style.STROKE);
        spinnerPaint.setStrokeCap(Paint.Cap.ROUND);
        spinnerPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /** Hides the text and background and shows a spinning circle. */
    public void startAnimation() {
        if (state == State.IDLE) {
            savedText = getText();
            savedBackground = getBackground();
            savedClickable = isClickable();
            setText("");
            setBackground(null);
            setClickable(false);
        }
        state = State.PROGRESS;
        doneBitmap = null;
        stopSpinner();
        spinner = ValueAnimator.ofFloat(0f, 360f);
        spinner.setDuration(SPIN_DURATION_MS);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                spinnerAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        spinner.start();
    }

    /**
     * Stops the spinner and shows a circle filled with the colour, with the bitmap in it.
     */
    public void doneLoadingAnimation(int fillColor, Bitmap bitmap) {
        if (state == State.IDLE) {
            startAnimation();
        }
        stopSpinner();
        state = State.DONE;
        doneColor = fillColor;
        doneBitmap = bitmap;
        invalidate();
    }

    /** Back to the plain button, with its text, background and clicks. */
    public void revertAnimation() {
        stopSpinner();
        if (state != State.IDLE) {
            state = State.IDLE;
            setText(savedText);
            setBackground(savedBackground);
            setClickable(savedClickable);
        }
        doneBitmap = null;
        invalidate();
    }

    private void stopSpinner() {
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == State.IDLE) {
            return;
        }
        float stroke = spinnerPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float radius = Math.max(0f, size / 2f - stroke);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        circle.set(cx - radius, cy - radius, cx + radius, cy + radius);

        if (state == State.PROGRESS) {
            spinnerPaint.setColor(getCurrentTextColor());
            canvas.drawArc(circle, spinnerAngle, SPINNER_SWEEP, false, spinnerPaint);
        } else {
            fillPaint.setColor(doneColor);
            canvas.drawCircle(cx, cy, radius, fillPaint);
            if (doneBitmap != null && doneBitmap.getWidth() > 0 && doneBitmap.getHeight() > 0) {
                // The icon fits in the middle of the circle, keeping its proportions.
                float box = radius * 1.2f;
                float scale = Math.min(box / doneBitmap.getWidth(), box / doneBitmap.getHeight());
                float w = doneBitmap.getWidth() * scale;
                float h = doneBitmap.getHeight() * scale;
                iconBounds.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
                canvas.drawBitmap(doneBitmap, null, iconBounds, bitmapPaint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSpinner();
        super.onDetachedFromWindow();
    }
}

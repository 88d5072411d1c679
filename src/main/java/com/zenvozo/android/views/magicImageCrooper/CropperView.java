package com.zenvozo.android.views.magicImageCrooper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows an image filling the view and lets the user frame it: drag to move, pinch to zoom. The
 * image always covers the whole view, and {@link #getCroppedBitmap()} returns the part of the
 * image given to {@link #setImageBitmap(Bitmap)} that is in the view, at the image's own
 * resolution.
 * <p>
 * The inner ImageView ({@link #getImageView()}) may be given other pictures of the same size (a
 * blurred copy, say); they are framed the same way, and the crop still comes from the bitmap set
 * on this view.
 */
public class CropperView extends FrameLayout {

    /** How far beyond "just covering the view" the image may be zoomed. */
    private static final float MAX_ZOOM = 4f;

    private final CropImageView imageView;
    private Bitmap bitmap;

    /** Maps image pixels to view pixels. */
    private final Matrix matrix = new Matrix();
    /**
     * Scale at which the image just covers the view, or 1 while there is no picture or no size.
     * Zoom is kept between this and MAX_ZOOM times it.
     */
    private float minScale = 1f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * The result of a crop.
     */
    public static class BitmapResult {
        private final Bitmap bitmap;

        BitmapResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /** The cropped image, or null when there was nothing to crop. */
        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public CropperView(Context context) {
        super(context);
        imageView = new CropImageView(context);
        init(context);
    }

    public CropperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new CropImageView(context);
        init(context);
    }

    public CropperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new CropImageView(context);
        init(context);
    }

    private void init(Context context) {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = currentScale();
                // The wanted scale is clamped first, and only the ratio needed to reach it is
                // applied about the pinch focus. Example: minScale 0.5 and current 1.8 with a
                // pinch factor of 1.5 give a target of min(2.0, 2.7) = 2.0 and a factor of about
                // 1.11.
                float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, current * detector.getScaleFactor()));
                float factor = target / current;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Zooming out about a focus near an edge can pull the image off that edge, so it
                // is moved back.
                keepCovered();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down is what makes GestureDetector go on to report scrolls for this
                // gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the previous position minus the current one, so the image
                // moves by their negation to follow the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                keepCovered();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * The view that draws the image.
     */
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Shows a new image, framed to cover the view with its centre in the middle.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        resetFrame();
    }

    /**
     * The part of the image set by {@link #setImageBitmap(Bitmap)} that is shown in the view.
     */
    public BitmapResult getCroppedBitmap() {
        if (bitmap == null) {
            return new BitmapResult(null);
        }
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) {
            // Before layout there is no visible rectangle, so the bitmap is handed back whole.
            return new BitmapResult(bitmap);
        }
        // Map the view's rectangle back into image pixels.
        Matrix inverse = new Matrix();
        if (!frameMatrix().invert(inverse)) {
            return new BitmapResult(bitmap);
        }
        RectF area = new RectF(0, 0, viewWidth, viewHeight);
        inverse.mapRect(area);
        // Rounded to whole pixels and kept inside the bitmap. Right and bottom stay at least one
        // past left and top, so the crop is never empty. Example: area.left of -0.4 gives 0.
        int left = clamp(Math.round(area.left), 0, bitmap.getWidth() - 1);
        int top = clamp(Math.round(area.top), 0, bitmap.getHeight() - 1);
        int right = clamp(Math.round(area.right), left + 1, bitmap.getWidth());
        int bottom = clamp(Math.round(area.bottom), top + 1, bitmap.getHeight());
        return new BitmapResult(Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no picture the view doesn't frame anything, and touches get FrameLayout's usual
        // handling.
        if (imageView.getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The pinch detector sees every event. Drags are fed only while no pinch is running, so a
        // pinch doesn't also pan.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Stops a scrolling parent from taking over the drag. Returning true keeps the rest of the
        // gesture coming here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes minScale, so the frame is rebuilt and any zoom or pan is dropped.
        resetFrame();
    }

    /** Scales the image to just cover the view and centres it. */
    private void resetFrame() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        matrix.reset();
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            minScale = 1f;
            imageView.setImageMatrix(matrix);
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // The larger ratio makes both sides cover the view. Example: a 1080x1080 view and a
        // 4000x3000 image give max(0.27, 0.36) = 0.36. The image becomes 1440x1080 and is shifted
        // 180 left.
        minScale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
        matrix.postScale(minScale, minScale);
        matrix.postTranslate((viewWidth - imageWidth * minScale) / 2f, (viewHeight - imageHeight * minScale) / 2f);
        imageView.setImageMatrix(matrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The matrix only ever gets uniform scales and translations, so MSCALE_X is the zoom.
        return values[Matrix.MSCALE_X];
    }

    /** Moves the image back so that no part of the view is left uncovered. */
    private void keepCovered() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        float dx = 0;
        float dy = 0;
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        // With scale at least minScale, the image is at least as wide and tall as the view. So
        // only one edge per axis can fall short, and the first check covers the overlap case.
        if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < viewWidth) {
            dx = viewWidth - bounds.right;
        }
        if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < viewHeight) {
            dy = viewHeight - bounds.bottom;
        }
        matrix.postTranslate(dx, dy);
        imageView.setImageMatrix(matrix);
    }

    /**
     * The frame for the bitmap set on this view: the on-screen frame, rescaled when the inner
     * view shows a picture of another size.
     */
    private Matrix frameMatrix() {
        Matrix frame = new Matrix(matrix);
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && (drawable.getIntrinsicWidth() != bitmap.getWidth()
                || drawable.getIntrinsicHeight() != bitmap.getHeight())) {
            // preScale maps bitmap pixels into the drawable's pixels before the screen frame.
            // Example: a 2000-wide bitmap shown as a 500-wide blurred copy scales x by 0.25.
            frame.preScale((float) drawable.getIntrinsicWidth() / bitmap.getWidth(),
                    (float) drawable.getIntrinsicHeight() / bitmap.getHeight());
        }
        return frame;
    }

    /**
     * The inner image view; a picture set on it directly keeps the current frame, or is framed
     * anew when its size differs from the one before.
     */
    private final class CropImageView extends AppCompatImageView {
        /**
         * -1 is also what no picture records, so the first real picture always counts as a change.
         */
        private int lastWidth = -1;
        private int lastHeight = -1;

        CropImageView(Context context) {
            super(context);
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            int width = drawable == null ? -1 : drawable.getIntrinsicWidth();
            int height = drawable == null ? -1 : drawable.getIntrinsicHeight();
            // A picture of the same size keeps the frame, so a blurred copy lines up with the one
            // it replaces.
            if (width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;
                // Not while this view is still being built.
                if (imageView != null) {
                    resetFrame();
                }
            }
        }
    }
}

/*
 * Stand-in for com.github.florent37:viewtooltip (not served): ViewTooltip, a bubble with an arrow
 * shown next to a view, holding a text or a custom view. Built with chained calls and shown in a
 * framework PopupWindow; it can hide itself after a delay or when tapped.
 */
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ViewTooltip {

    /** Where the bubble sits along the side of the view it points at. */
    public enum ALIGN {
        /**
         * Only CENTER here, while the library also offers START and END.
         */
        CENTER
    }

    /** Which side of the view the bubble is shown on. */
    public enum Position {
        /**
         * Only TOP here, while the library can also place the bubble LEFT, RIGHT or BOTTOM of the
         * view.
         */
        TOP
    }

    private final View target;
    private final TooltipView tooltipView;

    private ViewTooltip(Context context, View target) {
        this.target = target;
        this.tooltipView = new TooltipView(context, target);
    }

    /** A tooltip for a view, using the view's own context. */
    public static ViewTooltip on(View view) {
        return new ViewTooltip(view.getContext(), view);
    }

    /** A tooltip for a view shown in the given activity. */
    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity, view);
    }

    /**
     * @param autoHide whether the tooltip closes by itself
     * @param duration milliseconds it stays open when it closes by itself
     */
    public ViewTooltip autoHide(boolean autoHide, long duration) {
        tooltipView.autoHide = autoHide;
        tooltipView.duration = duration;
        return this;
    }

    /** Whether a tap on the tooltip closes it. */
    public ViewTooltip clickToHide(boolean clickToHide) {
        tooltipView.clickToHide = clickToHide;
        return this;
    }

    public ViewTooltip align(ALIGN align) {
        tooltipView.align = align;
        return this;
    }

    public ViewTooltip position(Position position) {
        tooltipView.position = position;
        return this;
    }

    /** Shows this view in the bubble instead of a text. The view must not have a parent. */
    public ViewTooltip customView(View customView) {
        tooltipView.setContent(customView);
        return this;
    }

    public ViewTooltip text(String text) {
        tooltipView.textView.setText(text);
        tooltipView.setContent(tooltipView.textView);
        return this;
    }

    public ViewTooltip textColor(int textColor) {
        tooltipView.textView.setTextColor(textColor);
        return this;
    }

    /** Colour of the bubble. */
    public ViewTooltip color(int color) {
        tooltipView.bubblePaint.setColor(color);
        tooltipView.invalidate();
        return this;
    }

    /** Corner radius of the bubble in pixels. */
    public ViewTooltip corner(int corner) {
        tooltipView.corner = corner;
        tooltipView.invalidate();
        return this;
    }

    /** Width of the arrow's base in pixels. */
    public ViewTooltip arrowWidth(int arrowWidth) {
        tooltipView.arrowWidth = arrowWidth;
        tooltipView.updatePadding();
        return this;
    }

    /** Length of the arrow in pixels. */
    public ViewTooltip arrowHeight(int arrowHeight) {
        tooltipView.arrowHeight = arrowHeight;
        tooltipView.updatePadding();
        return this;
    }

    /** Gap in pixels between the arrow's tip and the view. */
    public ViewTooltip distanceWithView(int distance) {
        tooltipView.distanceWithView = distance;
        return this;
    }

    /**
     * Shows the tooltip once the view is on screen.
     *
     * @return the tooltip, which can be closed with {@link TooltipView#close()}
     */
    public TooltipView show() {
        target.post(new Runnable() {
            @Override
            public void run() {
                tooltipView.showNow();
            }
        });
        return tooltipView;
    }

    /**
     * The bubble: a rounded rectangle with an arrow pointing at the view, around its content.
     */
    public static class TooltipView extends FrameLayout {

        private final View target;
        private final TextView textView;
        private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path bubblePath = new Path();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private PopupWindow popupWindow;

        private ALIGN align = ALIGN.CENTER;
        private Position position = Position.TOP;
        private boolean autoHide = true;
        private long duration = 4000;
        private boolean clickToHide = true;
        private boolean closed;
        private int corner;
        private int arrowWidth;
        private int arrowHeight;
        private int distanceWithView;
        private final int contentPadding;

        private final Runnable closeRunnable = new Runnable() {
            @Override
            public void run() {
                close();
            }
        };

        TooltipView(Context context, View target) {
            super(context);
            this.target = target;
            float density = context.getResources().getDisplayMetrics().density;
            contentPadding = Math.round(10 * density);
            corner = Math.round(8 * density);
            arrowWidth = Math.round(12 * density);
            arrowHeight = Math.round(8 * density);
            setWillNotDraw(false);
            bubblePaint.setColor(Color.DKGRAY);
            bubblePaint.setStyle(Paint.Style.FILL);
            textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            updatePadding();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickToHide) {
                        close();
                    }
                }
            });
        }

        void setContent(View content) {
            removeAllViews();
            addView(content, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void updatePadding() {
            // Room under the content for the arrow, which points down at a view below.
            setPadding(contentPadding, contentPadding, contentPadding, contentPadding + arrowHeight);
            invalidate();
        }

        void showNow() {
            if (closed || target.getWindowToken() == null) {
                return;
            }
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            int[] location = new int[2];
            target.getLocationInWindow(location);
            int x = location[0] + (target.getWidth() - width) / 2;
            x = Math.max(0, Math.min(x, screenWidth - width));
            int y = location[1] - height - distanceWithView;

            popupWindow = new PopupWindow(this, width, height, false);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(false);
            popupWindow.setClippingEnabled(false);
            popupWindow.showAtLocation(target, Gravity.NO_GRAVITY, x, y);

            if (autoHide) {
                handler.postDelayed(closeRunnable, duration);
            }
        }

        /** Closes the tooltip; it is not shown again. */
        public void close() {
            closed = true;
            handler.removeCallbacks(closeRunnable);
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            float bubbleBottom = height - arrowHeight;
            RectF bubble = new RectF(0, 0, width, bubbleBottom);
            bubblePath.reset();
            bubblePath.addRoundRect(bubble, corner, corner, Path.Direction.CW);

            // The arrow points at the middle of the view, which may be off the bubble's middle when
            // the bubble was pushed in from the screen edge.
            int[] bubbleLocation = new int[2];
            int[] targetLocation = new int[2];
            getLocationOnScreen(bubbleLocation);
            target.getLocationOnScreen(targetLocation);
            float arrowX = targetLocation[0] + target.getWidth() / 2f - bubbleLocation[0];
            float minX = corner + arrowWidth / 2f;
            arrowX = Math.max(minX, Math.min(width - minX, arrowX));
            bubblePath.moveTo(arrowX - arrowWidth / 2f, bubbleBottom);
            bubblePath.lineTo(arrowX, height);
            bubblePath.lineTo(arrowX + arrowWidth / 2f, bubbleBottom);
            bubblePath.close();
            canvas.drawPath(bubblePath, bubblePaint);
            super.onDraw(canvas);
        }
    }
}

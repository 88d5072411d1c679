package com.zenvozo.android.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a row that reacts to horizontal swipes and taps. Set it with
 * {@link View#setOnTouchListener}; it takes the touches of that view, so a tap is handed to
 * {@link #preformClick()} instead of the view's own click.
 */
public abstract class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private final int swipeDistance;
    private final int swipeVelocity;

    public OnSwipeTouchListener(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // A swipe must travel four touch slops and move at twice the minimum fling speed, so a tap
        // that slides a little stays a tap.
        swipeDistance = configuration.getScaledTouchSlop() * 4;
        swipeVelocity = configuration.getScaledMinimumFlingVelocity() * 2;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /** A swipe from left to right ended on the view. */
    public abstract void onSwipeRight();

    /** A swipe from right to left ended on the view. */
    public abstract void onSwipeLeft();

    /** The view was tapped. */
    public abstract void preformClick();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning the detector's answer, which is true for every down, means the view's own
        // click and long-click never run.
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what lets the rest of the gesture arrive.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Fires as soon as the finger lifts, without waiting to see whether a double tap
            // follows.
            preformClick();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The first event can be null when the detector never saw the down, e.g. after a
            // gesture started elsewhere.
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Only a mostly horizontal fling counts. A vertical or short one is left unhandled.
            if (Math.abs(diffX) > Math.abs(diffY)
                    && Math.abs(diffX) > swipeDistance
                    && Math.abs(velocityX) > swipeVelocity) {
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}

package com.zenvozo.android.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps on the rows of a RecyclerView into row callbacks: a single tap, a double tap or a
 * long press on a row reports that row's view and adapter position. Touches are only watched,
 * never taken, so scrolling and the rows' own click handling keep working.
 * <p>
 * A single tap is reported once it is clear no second tap follows, so that a double tap does
 * not also count as a click.
 */
public class FeedImageClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * Row callbacks.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongItemClick(View view, int position);

        void onDoubleTap(View view, int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;

    public FeedImageClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // NO_POSITION covers a tap between rows and a row that has no adapter position
                // yet. Neither is reported.
                int position = positionOf(recyclerView, child);
                if (position != RecyclerView.NO_POSITION && mListener != null) {
                    mListener.onItemClick(child, position);
                    return true;
                }
                // false only marks the tap as unreported; the event still reaches the rows.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = positionOf(recyclerView, child);
                if (position != RecyclerView.NO_POSITION && mListener != null) {
                    mListener.onDoubleTap(child, position);
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = positionOf(recyclerView, child);
                if (position != RecyclerView.NO_POSITION && mListener != null) {
                    mListener.onLongItemClick(child, position);
                }
            }
        });
    }

    /**
     * A null child maps to NO_POSITION, so callers check one value.
     */
    private static int positionOf(RecyclerView recyclerView, View child) {
        return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        // Every touch, scrolls included, feeds the detector. false keeps the event with
        // RecyclerView and its rows.
        mGestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child that takes over the gesture ends any tap in progress.
        if (disallowIntercept) {
            // This synthetic cancel resets the detector, dropping a pending single tap, double tap
            // or long press.
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            mGestureDetector.onTouchEvent(cancel);
            cancel.recycle();
        }
    }
}

package com.zenvozo.android.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A LinearLayoutManager that can be told which item to show at the start of the list on its next
 * layout, e.g. after items were put in front of the item the user opened. The request waits
 * until the adapter actually holds that position, and is used once.
 */
public class StartScrollLayoutManager extends LinearLayoutManager {

    private int targetStartPosition = RecyclerView.NO_POSITION;
    private int targetStartOffset;

    public StartScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * @param position adapter position to place at the start of the list
     * @param offset   distance in pixels between the list's start edge and the item
     */
    public void setTargetStartPos(int position, int offset) {
        targetStartPosition = position;
        targetStartOffset = offset;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Pre-layout is skipped so the animation pass does not use up the request. A position past
        // the item count waits for a later layout.
        if (targetStartPosition != RecyclerView.NO_POSITION && !state.isPreLayout()
                && targetStartPosition < state.getItemCount()) {
            // This only sets the pending anchor. The super call below lays out around it.
            scrollToPositionWithOffset(targetStartPosition, targetStartOffset);
            // Cleared so later layouts keep the user's own scroll.
            targetStartPosition = RecyclerView.NO_POSITION;
        }
        super.onLayoutChildren(recycler, state);
    }
}

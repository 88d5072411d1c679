/*
 * Stand-in for com.arasthel:spannedgridlayoutmanager (not served): SpannedGridLayoutManager, a
 * RecyclerView.LayoutManager that lays items out in a grid of square cells, `spans` cells wide,
 * where an item may cover several columns and rows (its SpanSize). Each item goes into the first
 * gap, row by row and left to right, that fits it, so later small items may fill holes left
 * beside earlier big ones. Only vertical layout and scrolling, as the app uses them.
 */
package com.arasthel.spannedgridlayoutmanager;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {

    /** Direction in which items are laid out and scrolled. */
    public enum Orientation {
        /**
         * The library's Orientation also has HORIZONTAL; this stub declares only VERTICAL.
         */
        VERTICAL
    }

    /**
     * Gives the SpanSize of each adapter position.
     */
    public static class SpanSizeLookup {

        /** Computes the SpanSize of one adapter position. */
        public interface LookupFunction {
            SpanSize invoke(int position);
        }

        private final LookupFunction lookupFunction;

        public SpanSizeLookup(LookupFunction lookupFunction) {
            this.lookupFunction = lookupFunction;
        }

        public SpanSize getSpanSize(int position) {
            return lookupFunction != null ? lookupFunction.invoke(position) : new SpanSize(1, 1);
        }
    }

    private static final String STATE_FIRST_POSITION = "firstVisiblePosition";

    private final Orientation orientation;
    private final int spans;
    private SpanSizeLookup spanSizeLookup;
    private boolean itemOrderIsStable;

    /** Pixels scrolled from the top of the content. */
    private int scroll;
    private int pendingScrollToPosition = RecyclerView.NO_POSITION;
    /** Per adapter position, the cells it covers (left/top inclusive, right/bottom exclusive). */
    private final List<Rect> cellRects = new ArrayList<>();
    private int rowCount;
    private int itemSize;

    public SpannedGridLayoutManager(Orientation orientation, int spans) {
        if (spans < 1) {
            throw new IllegalArgumentException("Span count must be at least 1, was " + spans);
        }
        this.orientation = orientation;
        this.spans = spans;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public int getSpans() {
        return spans;
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
        // New sizes mean a whole new arrangement.
        requestLayout();
    }

    /**
     * Whether items keep their order across re-creations; only then is the first visible item
     * restored from saved state.
     */
    public void setItemOrderIsStable(boolean itemOrderIsStable) {
        this.itemOrderIsStable = itemOrderIsStable;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    // ---------------------------------------------------------------------------------------
    //  Layout
    // ---------------------------------------------------------------------------------------

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            cellRects.clear();
            rowCount = 0;
            scroll = 0;
            return;
        }
        placeItems(itemCount);
        itemSize = (getWidth() - getPaddingLeft() - getPaddingRight()) / spans;

        if (pendingScrollToPosition != RecyclerView.NO_POSITION && !state.isPreLayout()) {
            if (pendingScrollToPosition < itemCount) {
                scroll = cellRects.get(pendingScrollToPosition).top * itemSize;
            }
            pendingScrollToPosition = RecyclerView.NO_POSITION;
        }
        scroll = Math.max(0, Math.min(scroll, maxScroll()));

        detachAndScrapAttachedViews(recycler);
        fill(recycler);
    }

    /**
     * Works out the cells of every item: each goes into the first place, scanning rows from the
     * top and columns from the left, where all the cells it needs are free.
     */
    private void placeItems(int itemCount) {
        cellRects.clear();
        List<boolean[]> rows = new ArrayList<>();
        int firstOpenRow = 0;
        for (int position = 0; position < itemCount; position++) {
            SpanSize size = spanSizeLookup != null ? spanSizeLookup.getSpanSize(position) : new SpanSize(1, 1);
            int width = size.getWidth();
            int height = size.getHeight();
            if (width < 1 || width > spans || height < 1) {
                throw new IllegalArgumentException("Invalid SpanSize " + width + "x" + height
                        + " at position " + position + " for " + spans + " spans");
            }
            while (firstOpenRow < rows.size() && isRowFull(rows.get(firstOpenRow))) {
                firstOpenRow++;
            }
            Rect placed = null;
            for (int row = firstOpenRow; placed == null; row++) {
                for (int column = 0; column + width <= spans; column++) {
                    if (fits(rows, row, column, width, height)) {
                        placed = new Rect(column, row, column + width, row + height);
                        break;
                    }
                }
            }
            for (int row = placed.top; row < placed.bottom; row++) {
                while (rows.size() <= row) {
                    rows.add(new boolean[spans]);
                }
                for (int column = placed.left; column < placed.right; column++) {
                    rows.get(row)[column] = true;
                }
            }
            cellRects.add(placed);
        }
        rowCount = rows.size();
    }

    private static boolean isRowFull(boolean[] row) {
        for (boolean taken : row) {
            if (!taken) {
                return false;
            }
        }
        return true;
    }

    private static boolean fits(List<boolean[]> rows, int top, int left, int width, int height) {
        for (int row = top; row < top + height && row < rows.size(); row++) {
            for (int column = left; column < left + width; column++) {
                if (rows.get(row)[column]) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Lays out every item that shows between the current scroll and the bottom edge. */
    private void fill(RecyclerView.Recycler recycler) {
        int visibleTop = scroll;
        int visibleBottom = scroll + visibleHeight();
        for (int position = 0; position < cellRects.size(); position++) {
            Rect cells = cellRects.get(position);
            int top = cells.top * itemSize;
            int bottom = cells.bottom * itemSize;
            if (bottom <= visibleTop || top >= visibleBottom) {
                continue;
            }
            View view = recycler.getViewForPosition(position);
            addView(view);
            layoutItem(view, cells);
        }
    }

    private void layoutItem(View view, Rect cells) {
        int width = cells.width() * itemSize;
        int height = cells.height() * itemSize;
        Rect insets = new Rect();
        calculateItemDecorationsForChild(view, insets);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        int childWidth = Math.max(0, width - insets.left - insets.right - lp.leftMargin - lp.rightMargin);
        int childHeight = Math.max(0, height - insets.top - insets.bottom - lp.topMargin - lp.bottomMargin);
        view.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.EXACTLY));
        int left = getPaddingLeft() + cells.left * itemSize;
        int top = getPaddingTop() + cells.top * itemSize - scroll;
        layoutDecoratedWithMargins(view, left, top, left + width, top + height);
    }

    private int visibleHeight() {
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private int contentHeight() {
        return rowCount * itemSize;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - visibleHeight());
    }

    // ---------------------------------------------------------------------------------------
    //  Scrolling
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean canScrollVertically() {
        return orientation == Orientation.VERTICAL;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || cellRects.isEmpty()) {
            return 0;
        }
        int newScroll = Math.max(0, Math.min(scroll + dy, maxScroll()));
        int consumed = newScroll - scroll;
        if (consumed == 0) {
            return 0;
        }
        scroll = newScroll;
        detachAndScrapAttachedViews(recycler);
        fill(recycler);
        // Views that scrolled out were not taken back from the scrap; recycle them.
        List<RecyclerView.ViewHolder> leftOver = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : leftOver) {
            recycler.recycleView(holder.itemView);
        }
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingScrollToPosition = position;
        requestLayout();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : scroll;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : Math.min(visibleHeight(), contentHeight());
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : contentHeight();
    }

    // ---------------------------------------------------------------------------------------
    //  Saved state
    // ---------------------------------------------------------------------------------------

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        if (itemOrderIsStable && getChildCount() > 0) {
            state.putInt(STATE_FIRST_POSITION, getPosition(getChildAt(0)));
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (itemOrderIsStable && state instanceof Bundle
                && ((Bundle) state).containsKey(STATE_FIRST_POSITION)) {
            pendingScrollToPosition = ((Bundle) state).getInt(STATE_FIRST_POSITION);
            requestLayout();
        }
    }
}

package com.zenvozo.android.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.arasthel.spannedgridlayoutmanager.SpanSize;
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link SpannedGridLayoutManager} for a RecyclerView placed inside a ScrollView. There the
 * RecyclerView is not given a height, and the plain manager would only fill one screen of it;
 * this one measures the RecyclerView as tall as the whole grid, so every item is laid out and the
 * ScrollView does the scrolling.
 * <p>
 * The grid is worked out the same way the manager places items: square cells, the width split
 * into {@code spans} columns, each item in the first gap (rows from the top, columns from the
 * left) that fits its SpanSize.
 */
public class FixedSpannedGridLayoutManager extends SpannedGridLayoutManager {

    public FixedSpannedGridLayoutManager(Orientation orientation, int spans) {
        super(orientation, spans);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // Turned off so RecyclerView calls the onMeasure below instead of measuring by a layout
        // pass.
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                          int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED) {
            // With no width given, the minimum width is used, which may make the cells zero-sized.
            width = getMinimumWidth();
        }
        // For example, width 1080 with no padding and 3 spans gives 360px cells. The max keeps
        // padding wider than the view from making cells negative.
        int cellSize = Math.max(0, width - getPaddingLeft() - getPaddingRight()) / getSpans();
        // Seven 1x1 items in 3 spans need 3 rows, so 1080px plus padding.
        int contentHeight = countRows(state.getItemCount()) * cellSize
                + getPaddingTop() + getPaddingBottom();

        int height;
        switch (View.MeasureSpec.getMode(heightSpec)) {
            case View.MeasureSpec.EXACTLY:
                height = View.MeasureSpec.getSize(heightSpec);
                break;
            case View.MeasureSpec.AT_MOST:
                // Inside a ScrollView the mode is UNSPECIFIED, so the full grid height is used. An
                // AT_MOST parent caps it.
                height = Math.min(contentHeight, View.MeasureSpec.getSize(heightSpec));
                break;
            default:
                height = contentHeight;
                break;
        }
        // The minimum height wins even over an EXACTLY height.
        setMeasuredDimension(width, Math.max(height, getMinimumHeight()));
    }

    /**
     * Number of cell rows the grid needs for the given number of items.
     */
    private int countRows(int itemCount) {
        int spans = getSpans();
        List<boolean[]> rows = new ArrayList<>();
        int firstOpenRow = 0;
        for (int position = 0; position < itemCount; position++) {
            // Without a lookup every item is a single cell.
            SpanSize size = getSpanSizeLookup() != null
                    ? getSpanSizeLookup().getSpanSize(position) : new SpanSize(1, 1);
            // The width is clamped to the span count so every item fits in some row and the search
            // below ends. Heights below 1 count as 1.
            int width = Math.max(1, Math.min(spans, size.getWidth()));
            int height = Math.max(1, size.getHeight());
            // Cells are never freed, so rows above the first open one stay full and need no
            // search.
            while (firstOpenRow < rows.size() && isFull(rows.get(firstOpenRow))) {
                firstOpenRow++;
            }
            int placedRow = -1;
            int placedColumn = -1;
            // This loop always ends: a row past the stored ones is empty, and width is at most
            // spans.
            for (int row = firstOpenRow; placedRow < 0; row++) {
                for (int column = 0; column + width <= spans; column++) {
                    if (isFree(rows, row, column, width, height)) {
                        placedRow = row;
                        placedColumn = column;
                        break;
                    }
                }
            }
            // Rows are added down to the item's bottom, so a tall item raises the count even
            // before rows above it are filled.
            for (int row = placedRow; row < placedRow + height; row++) {
                while (rows.size() <= row) {
                    rows.add(new boolean[spans]);
                }
                for (int column = placedColumn; column < placedColumn + width; column++) {
                    rows.get(row)[column] = true;
                }
            }
        }
        return rows.size();
    }

    private static boolean isFull(boolean[] row) {
        for (boolean taken : row) {
            if (!taken) {
                return false;
            }
        }
        return true;
    }

    private static boolean isFree(List<boolean[]> rows, int top, int left, int width, int height) {
        // Rows not stored yet are empty, so only stored rows are checked.
        for (int row = top; row < top + height && row < rows.size(); row++) {
            for (int column = left; column < left + width; column++) {
                if (rows.get(row)[column]) {
                    return false;
                }
            }
        }
        return true;
    }
}

package com.zenvozo.android.views;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Asks for the next page of a list when the user nears its end ("endless" scrolling).
 * <p>
 * It can listen in two ways: as a RecyclerView scroll listener
 * ({@code recyclerView.addOnScrollListener(listener)}), where a page is asked for once the last
 * item shown is within {@value #VISIBLE_THRESHOLD} items of the end; or as a ScrollView's
 * scroll-changed listener ({@code scrollView.getViewTreeObserver().addOnScrollChangedListener(listener)})
 * for a list laid out in full inside a ScrollView, where a page is asked for once the bottom edge
 * of the list's last item is on screen.
 * <p>
 * After {@link #onLoadMore} reports that a load started, no new page is asked for until the list
 * has grown. {@link #stopLoading()} ends the paging when the data has run out, and
 * {@link #canLoadAgain()} starts over from the first page, e.g. after a refresh.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener
        implements ViewTreeObserver.OnScrollChangedListener {

    /** How many items before the end a RecyclerView asks for the next page. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final RecyclerView.LayoutManager layoutManager;
    /**
     * One rect is reused for every child, so a scroll event does not allocate.
     */
    private final Rect visibleRect = new Rect();

    /** Pages asked for so far since the start (or the last {@link #canLoadAgain()}). */
    private int currentPage = 0;
    /** Item count when the last page was asked for. */
    private int previousTotalItemCount = 0;
    /** True while waiting for a page (or for the first data) to arrive. */
    private boolean loading = true;
    /** True once told there is no more data. */
    private boolean lastItemReached = false;

    /**
     * Paging starts with loading set, so nothing is asked for until the first data has arrived.
     */
    public EndlessScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Load the next page.
     *
     * @param page            number of the page asked for, counting from 1
     * @param totalItemsCount items in the list now
     * @return true if a load was started; no further page is asked for until the list grows
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    /**
     * There is no more data: no further pages are asked for until {@link #canLoadAgain()}.
     */
    public void stopLoading() {
        lastItemReached = true;
        // Also ends any wait. The lastItemReached flag alone blocks further pages.
        loading = false;
    }

    /**
     * Starts paging over from the first page, e.g. after the list was reloaded.
     */
    public void canLoadAgain() {
        lastItemReached = false;
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    /**
     * @return true once {@link #stopLoading()} said there is no more data
     */
    public boolean isIslastItemReached() {
        return lastItemReached;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // Partly shown items count here, plus the threshold. In a 20-item list, showing position
        // 14 gives a reach of 19 and asks for a page.
        int lastVisible = lastVisiblePosition(false);
        if (lastVisible != RecyclerView.NO_POSITION) {
            check(lastVisible + VISIBLE_THRESHOLD);
        }
    }

    @Override
    public void onScrollChanged() {
        // Every item is laid out inside the ScrollView, so only items whose bottom edge is on
        // screen count, with no threshold.
        int lastShown = lastVisiblePosition(true);
        if (lastShown != RecyclerView.NO_POSITION) {
            check(lastShown);
        }
    }

    /**
     * @param reach the furthest position that counts as reached
     */
    private void check(int reach) {
        int totalItemCount = layoutManager.getItemCount();
        if (totalItemCount < previousTotalItemCount) {
            // The list was emptied or reloaded with fewer items: start over.
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // An emptied list waits for data as at the start. A shorter one can ask for a page at
            // once.
            loading = totalItemCount == 0;
        }
        // Growth only counts while waiting. Items added at other times do not move the recorded
        // count.
        if (loading && totalItemCount > previousTotalItemCount) {
            // The awaited data arrived.
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // An empty list never asks for a page on its own.
        if (!loading && !lastItemReached && totalItemCount > 0 && reach >= totalItemCount - 1) {
            currentPage++;
            // A false return leaves loading off, so the next check that reaches the end calls
            // again with the page number one higher.
            loading = onLoadMore(currentPage, totalItemCount);
            // Recorded so the arrival check above can see the list grow past this count.
            previousTotalItemCount = totalItemCount;
        }
    }

    /**
     * Highest adapter position among the laid-out items that are on screen.
     *
     * @param wholly count only items whose bottom edge is on screen
     */
    private int lastVisiblePosition(boolean wholly) {
        int last = RecyclerView.NO_POSITION;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            // getLocalVisibleRect returns false when no part of the child is on screen, e.g.
            // scrolled out of a ScrollView.
            if (child == null || !child.getLocalVisibleRect(visibleRect)) {
                continue;
            }
            // A visible bottom above the child's full height means its lower edge is cut off.
            if (wholly && visibleRect.bottom < child.getHeight()) {
                continue;
            }
            // The highest position is taken, because children are not assumed to be in position
            // order.
            last = Math.max(last, layoutManager.getPosition(child));
        }
        return last;
    }
}

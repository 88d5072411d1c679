/*
 * Stand-in for com.arasthel:spannedgridlayoutmanager (not served): SpanSize, how many grid cells
 * an item covers across (width) and down (height).
 */
package com.arasthel.spannedgridlayoutmanager;

public class SpanSize {

    private final int width;
    private final int height;

    public SpanSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

package com.zenvozo.android.util;

import android.view.View;

/**
 * Told when a list row is tapped.
 */
public interface OnItemClickListener {

    /**
     * @param position adapter position of the tapped row
     * @param v        the view that was tapped
     */
    void onItemClick(int position, View v);
}

/*
 * Callback interface with one method, which LibraryExplorerFragment implements to handle the next
 * action.
 */
package com.zenvozo.android.fragment;

public interface OnLibrraryInteractoinListener {
    void onNextClicked();
}

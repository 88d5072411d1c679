/*
 * Receives counts of unread activity entries from a live listener, or its error.
 */
package com.zenvozo.android.models.activity;

public interface NotificationsReadAmountListener {
    void readAmountUpdated(Integer readAmount);
    void failure(Exception e);
}

/*
 * Callback for one post: full updates as T, change signals without data, or a failure.
 */
package com.zenvozo.android.models.post;

public interface PostUpdateListener<T> {
    void Failure(Exception e);
    void postUpdated(T post);
    void likeUpdated();
    void commentsUpdated();
    void donaitonAmountUpdated();
    void contentUpdated();
}

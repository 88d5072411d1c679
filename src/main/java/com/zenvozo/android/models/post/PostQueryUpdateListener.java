/*
 * Callback for a post query: added posts arrive as T, whole-post updates and per-field changes
 * come with the affected post, and errors arrive through Failure.
 */
package com.zenvozo.android.models.post;

public interface PostQueryUpdateListener<T> {
    void Failure(Exception e);
    void postsAdded(T posts);
    void postUpdated(Post post);
    void likeUpdated(String postId, Integer likeCount, Post post);
    void commentsUpdated(String postId, String contentHash, Post post);
    void donaitonAmountUpdated(String postId, Integer donationAmount, Post post);
    void contentUpdated(String postId, String contentHash, Post post);
}

/*
 * Holds a post, or only its id, together with an integer expand type taken from the post's media
 * type. The Post constructor sets the post before deriving the type, because the derivation reads
 * it. The id constructor keeps the default of 1.
 */
package com.zenvozo.android.models.post.view;

import com.zenvozo.android.models.post.Post;

public class PostDetail {

    private int expandType;
    private Post post;
    private String postId;

    public PostDetail() {
        setExpandType(1);
    }

    public PostDetail(Post post) {
        this();
        setPost(post);
        setShrunkenExpandType();
    }

    public PostDetail(String postId) {
        this();
        setPostId(postId);
    }

    /**
     * Prefers the set post's id, so the id passed to the string constructor is returned only while
     * no post is set.
     */
    public String getPostId() {
        if (post != null) {
            return post.getId();
        }
        else {
            return postId;
        }
    }

    private void setPostId(String postId) {
        this.postId = postId;
    }

    public int getExpandType() {
        return expandType;
    }

    public void setExpandType(int expandType) {
        this.expandType = expandType;
    }

    /**
     * Maps IMAGE, AUDIO, VIDEO and TEXT to 1 through 4. A missing post or post type gives 1, and a
     * type not listed keeps the current value.
     */
    public void setShrunkenExpandType(){
        if (post == null || post.getPostType() == null){
            this.setExpandType(1);
        } else {
            switch (this.post.getPostType().getType()){
                case IMAGE:
                    this.setExpandType(1);
                    break;
                case AUDIO:
                    this.setExpandType(2);
                    break;
                case VIDEO:
                    this.setExpandType(3);
                    break;
                case TEXT:
                    this.setExpandType(4);
                    break;
            }
        }
    }

    public Post getPost() {
        return post;
    }

    /**
     * Does not recompute the expand type, so call setShrunkenExpandType after replacing the post.
     */
    public void setPost(Post post) {
        this.post = post;
    }
}

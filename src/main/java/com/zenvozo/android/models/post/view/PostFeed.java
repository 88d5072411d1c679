package com.zenvozo.android.models.post.view;

import com.zenvozo.android.models.post.Post;

/**
 * Feed-side twin of PostDetail with the same fields, defaults and expand-type mapping.
 */
public class PostFeed {

    private int expandType;
    private Post post;
    private String postId;
    public PostFeed() {
        setExpandType(1);
    }

    public PostFeed(Post post) {
        this();
        this.setPost(post);
        setShrunkenExpandType();
    }

    public PostFeed(String postId) {
        this();
        this.setPostId(postId);
    }

    private void setPostId(String postId) {
        this.postId = postId;
    }

    /**
     * Returns the attached post's id if a post is present, otherwise the postId given at
     * construction.
     */
    public String getPostId() {
        if (post != null) {
            return post.getId();
        }
        else {
            return postId;
        }
    }

    public int getExpandType() {
        return expandType;
    }

    public void setExpandType(int expandType) {
        this.expandType = expandType;
    }

    /**
     * IMAGE 1, AUDIO 2, VIDEO 3, TEXT 4. A missing post or post type gives 1, and unlisted types
     * keep the previous value.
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

    public void setPost(Post post) {
        this.post = post;
    }
}

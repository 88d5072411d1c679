/*
 * Pairs a feed post, or only its id, with the FeedViewExpanderAdapter view-type constant that
 * matches the post's media type. The Post constructor stores the post first and then derives the
 * constant, since the derivation reads the post. The id constructor leaves the image constant in
 * place as the default.
 */
package com.zenvozo.android.models.post.view;

import com.zenvozo.android.adapters.FeedViewExpanderAdapter;
import com.zenvozo.android.models.post.Post;

public class PostFeed {

    private int expandType;
    private Post post;
    private String postId;
    public PostFeed() {
        setExpandType(FeedViewExpanderAdapter.IMAGE_VIEW_POST);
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
     * Returns the set post's id when there is one, otherwise the id given to the string
     * constructor.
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
     * Picks the adapter constant for IMAGE, AUDIO, VIDEO or TEXT. A missing post or post type
     * gives the image constant, and a type not listed keeps the current value.
     */
    public void setShrunkenExpandType(){
        if (post == null || post.getPostType() == null){
            this.setExpandType(FeedViewExpanderAdapter.IMAGE_VIEW_POST);
        } else {
            switch (this.post.getPostType().getType()){
                case IMAGE:
                    this.setExpandType(FeedViewExpanderAdapter.IMAGE_VIEW_POST);
                    break;
                case AUDIO:
                    this.setExpandType(FeedViewExpanderAdapter.AUDIO_VIEW_POST);
                    break;
                case VIDEO:
                    this.setExpandType(FeedViewExpanderAdapter.VIDEO_VIEW_POST);
                    break;
                case TEXT:
                    this.setExpandType(FeedViewExpanderAdapter.TEXT_VIEW_POST);
                    break;
            }
        }
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        // Setting a post later leaves expandType unchanged until setShrunkenExpandType runs again.
        this.post = post;
    }
}

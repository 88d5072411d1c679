package com.zenvozo.android.adapters;

import com.zenvozo.android.models.search.Search;

/**
 * One row of SearchViewAdapter: the kind of result and the id of the user, post or tag it shows.
 */
public class SearchViewItem {
    /**
     * Both fields are final. The type decides whether contentId names a user, a post or a tag.
     */
    private final Search.ResultType type;
    private final String contentId;

    public SearchViewItem(Search.ResultType type, String contentId) {
        this.type = type;
        this.contentId = contentId;
    }

    public Search.ResultType getType() {
        return type;
    }

    public String getContentId() {
        return contentId;
    }
}

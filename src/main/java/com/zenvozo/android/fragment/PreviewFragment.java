package com.zenvozo.android.fragment;

import android.net.Uri;

import javax.annotation.Nullable;

/**
 * Interface to be implemented by any fragment that wants to act as a preview(result) fragment
 */
public interface PreviewFragment {
    /**
     * @return Uri pointing to the edited content.
     */
    @Nullable
    Uri getEditResult();

    /**
     * @param contentUri Uri pointing to the content to be edited
     */
    void setFileUri(Uri contentUri);

    /**
     * Opt in for multipost
     *
     * @param enabled true to enable multipost, false otherwise
     */
    void enableMultipost(boolean enabled);
}

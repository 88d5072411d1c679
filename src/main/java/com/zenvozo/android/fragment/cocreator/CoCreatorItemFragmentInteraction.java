/*
 * Callback that hands a chosen co-creator's user ID to its listener.
 */
package com.zenvozo.android.fragment.cocreator;

public interface CoCreatorItemFragmentInteraction {

    void onUserSelected(String cocreator);
}

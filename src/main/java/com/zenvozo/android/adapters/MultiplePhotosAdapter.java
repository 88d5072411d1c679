/*
 * Pages through a list of image strings, making a PhotoFragment for each one with
 * PhotoFragment.getInstance and passing its position. As a FragmentStatePagerAdapter, it may
 * destroy pages that leave the screen and recreate them later through getItem.
 */
package com.zenvozo.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenvozo.android.fragment.PhotoFragment;

import java.util.ArrayList;

public class MultiplePhotosAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> images;

    public MultiplePhotosAdapter(FragmentManager fm, ArrayList<String> images) {
        super(fm);
        this.images = images;
    }

    @Override
    public Fragment getItem(int position) {
        return PhotoFragment.getInstance(images.get(position), position);
    }

    @Override
    public int getCount() {
        return images.size();
    }
}

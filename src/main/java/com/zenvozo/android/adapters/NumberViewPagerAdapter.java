/*
 * Shows the amount of each DonationAmount as a single text page in a ViewPager. instantiateItem
 * inflates text_view_pager_item, adds it to the container and returns the view itself as the page
 * key. isViewFromObject can then compare by identity, and destroyItem can remove that same view
 * directly.
 */
package com.zenvozo.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.models.post.DonationAmount;
import com.zenvozo.android.util.NumberFormat;

import java.util.List;

public class NumberViewPagerAdapter extends PagerAdapter {

    private final List<DonationAmount> mData;
    private Context mContext;

    public NumberViewPagerAdapter(Context context, List<DonationAmount> data) {
        this.mContext = context;
        this.mData = data;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A new view is inflated every time a page is created, and pages are not reused.
        View view = LayoutInflater.from(mContext).inflate(R.layout.text_view_pager_item, container, false);

        // The root of text_view_pager_item must be a TextView, or this cast throws
        // ClassCastException.
        TextView textView = (TextView) view;
        textView.setText(NumberFormat.format(mData.get(position).getAmount()));

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }
}

/*
 * Shows a four-page onboarding slider with dot indicators, a Next button and a skip link. The
 * pager's current item drives every control: Next advances one page or leaves on the last page,
 * Back steps to the previous page or exits from the first, and the page-change listener relabels
 * the button Start on the last page. Leaving through skip or Start opens home_activity and
 * finishes this activity, so it is not left on the back stack.
 */
package com.zenvozo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.fragment.ScreenSlidePageFragment;

public class OnboardingActivity extends AppCompatActivity {
    private Button nextButton;
    private TextView skipText;
    private ViewPager mImageViewPager;
    private PagerAdapter mPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        mImageViewPager = findViewById(R.id.pager);
        TabLayout dots = findViewById(R.id.tabDots);
        nextButton = findViewById(R.id.btn_next);
        skipText = findViewById(R.id.skip_text);
        // Passing true makes the dots follow the adapter, so they are created when the adapter is
        // set two lines below.
        dots.setupWithViewPager(mImageViewPager, true);
        mPager = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mImageViewPager.setAdapter(mPager);

        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitOnboarding();
            }
        });
        mImageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With 4 pages the last index is 3; the button reads Start only there.
                if (mImageViewPager.getCurrentItem() == (mPager.getCount()-1)) {
                    nextButton.setText("Start");
                } else {
                    nextButton.setText("Next");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mImageViewPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mImageViewPager.setCurrentItem(mImageViewPager.getCurrentItem() - 1);
        }
    }

    public void nextClicked(View view) {

        // On the last page, index 3, Next behaves like skip; on any other page it moves one page
        // forward.
        if (mImageViewPager.getCurrentItem() == (mPager.getCount()-1)) {
            exitOnboarding();
        } else {
            // Otherwise, select the next step.
            mImageViewPager.setCurrentItem(mImageViewPager.getCurrentItem() + 1);
        }
    }

    private void exitOnboarding() {
        Intent intent = new Intent(this, home_activity.class);
        startActivity(intent);
        finish();
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed page count; the dots, the last-page checks and getItem positions 0 to 3 all follow
         * from it.
         */
        private static final int NUM_PAGES = 4;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Each page gets its position under the key "data", which is the only thing that tells
            // the fragments apart.
            Bundle bundle = new Bundle();
            bundle.putInt("data", position);
            ScreenSlidePageFragment pageFragment = new ScreenSlidePageFragment();
            pageFragment.setArguments(bundle);

            return pageFragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}

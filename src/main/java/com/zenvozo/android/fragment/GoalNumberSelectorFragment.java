/*
 * Presents a bottom sheet in which the user swipes through a fixed set of donation amounts (1, 10
 * and 100) and confirms one. newInstance stores the title and the description flag as arguments,
 * onCreate copies them into fields, and setupDialog builds the view from those fields and the
 * amount list, so the arguments must be read before the dialog is set up. Confirming passes the
 * amount on the pager's current page to the listener given through setmListener and then
 * dismisses. With no listener set, the confirm button does nothing. The cancel button dismisses,
 * and taps outside the sheet do not.
 */
package com.zenvozo.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.adapters.NumberViewPagerAdapter;
import com.zenvozo.android.models.post.DonationAmount;
import com.zenvozo.android.views.ScrollableViewPager;

import java.util.ArrayList;
import java.util.List;

public class GoalNumberSelectorFragment extends BottomSheetDialogFragment {

    private String mTitleText;

    private static final String ARG_TITLE_TEXT = "title_text";
    private static final String ARG_DESCRIPTION_TEXT_SHOWN = "description_text_shown";
    /**
     * Stays false when the fragment was built without arguments, so the equivalence line is then
     * left untouched.
     */
    private boolean showDescription;

    private onGoalNumber mListener;

    private TextView goalTitleText;
    /**
     * The order of this list is the page order of the pager, and both the confirm handler and the
     * page listener rely on it to turn a page index into an amount.
     */
    private List<DonationAmount> donationAmounts = new ArrayList<>();

    /**
     * Fills the amounts here rather than in onCreate, so the list is ready before setupDialog
     * hands it to the adapter.
     */
    public GoalNumberSelectorFragment() {
        donationAmounts.add(new DonationAmount(1));
        donationAmounts.add(new DonationAmount(10));
        donationAmounts.add(new DonationAmount(100));
    }

    public static GoalNumberSelectorFragment newInstance(final String titleText, final Boolean showDescription) {
        final GoalNumberSelectorFragment fragment = new GoalNumberSelectorFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE_TEXT, titleText);
        args.putBoolean(ARG_DESCRIPTION_TEXT_SHOWN, showDescription);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitleText = getArguments().getString(ARG_TITLE_TEXT);
            showDescription = getArguments().getBoolean(ARG_DESCRIPTION_TEXT_SHOWN);
        }
    }


    @Override
    public void setupDialog(final Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.fragment_goal_number_selector, null);
        final ScrollableViewPager donationAmountSelector = contentView.findViewById(R.id.scrollable_view_pager);
        donationAmountSelector.setAdapter(new NumberViewPagerAdapter(getContext(), donationAmounts));
        donationAmountSelector.setAnimationEnabled(true);
        donationAmountSelector.setFadeEnabled(true);
        donationAmountSelector.setFadeFactor(0.1f);
        goalTitleText = contentView.findViewById(R.id.goal_title_text);
        goalTitleText.setText(mTitleText);
        ((AppCompatImageButton) contentView.findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((AppCompatButton) contentView.findViewById(R.id.btn_set_amount)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the amount up by page index; for example, the second page gives index 1
                // and therefore the amount 10.
                onGoalSelected(donationAmounts.get(donationAmountSelector.getCurrentItem()));
            }
        });
        // The pager opens on page 0, so the line first shows the first amount and is then
        // rewritten on each page selection.
        if (showDescription) {
            ((TextView) contentView.findViewById(R.id.local_value_amount))
                    .setText(String.format(getString(R.string.is_equal_to_1_00_in_usd_value), donationAmounts.get(0).getFormattedAmount()));
            donationAmountSelector.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    ((TextView) contentView.findViewById(R.id.local_value_amount))
                            .setText(String.format(getString(R.string.is_equal_to_1_00_in_usd_value), donationAmounts.get(position).getFormattedAmount()));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        dialog.setContentView(contentView);
        // The sheet can then be closed only by the cancel button, a confirmed choice or the
        // dialog's own cancel handling.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Dismisses only after the listener has returned, and only when a listener exists; otherwise
     * the sheet stays open.
     */
    public void onGoalSelected(final DonationAmount donationAmount) {
        if (mListener != null) {
            mListener.onGoalSelected(donationAmount);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates unchanged; the content is built and attached in setupDialog instead.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setmListener(onGoalNumber mListener) {
        this.mListener = mListener;
    }

    /**
     * Callback through which the chosen amount leaves the sheet.
     */
    public interface onGoalNumber {
        void onGoalSelected(DonationAmount donationAmount);

    }
}

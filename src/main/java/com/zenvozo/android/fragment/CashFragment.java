package com.zenvozo.android.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.CashAdapter;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.models.user.BankInfo;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Cash tab: the signed-in user's credit balance, a withdraw button that opens the payout
 * sheet, a prompt for account details the payment provider still needs, and what each of the
 * user's posts has raised.
 */
public class CashFragment extends Fragment {
    public static final String TAG = "Cash Fragment";
    /**
     * Page size handed to the posts query; it applies to each content type separately.
     */
    private static final int POSTS_LIMIT = 100;

    /**
     * Kept by reference by the adapter, so it is refilled in place and the adapter notified.
     */
    private final List<Post> posts = new ArrayList<>();
    private CashAdapter cashAdapter;
    private TextView balanceDisplay;
    private TextView noPostsDisplay;
    private View accountInfoNeeded;
    private TextView accountInfoNeededDisplay;

    public CashFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        balanceDisplay = view.findViewById(R.id.tv_cash_balance);
        noPostsDisplay = view.findViewById(R.id.tv_cash_no_posts);
        accountInfoNeeded = view.findViewById(R.id.ll_account_info_needed);
        accountInfoNeededDisplay = view.findViewById(R.id.tv_account_info_needed);

        view.findViewById(R.id.btn_cash_withdraw).setOnClickListener(v -> openWithdraw());

        RecyclerView postsView = view.findViewById(R.id.rv_cash_posts);
        cashAdapter = new CashAdapter(getContext(), posts, (position, v) -> openPost(position));
        postsView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        postsView.setAdapter(cashAdapter);

        // Posts load once per view; the balance and verification reload on every resume.
        loadPosts();
    }

    /**
     * The balance and the verification state are read again on every resume, so they are current
     * after a withdrawal or after the account details were sent.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadBalance();
        loadAccountVerification();
    }

    private void loadBalance() {
        User user = home_activity.cUser;
        if (user == null) return;
        BankInfo.getCreditAvailableBalance(user.getId(), new onSucFail<Integer, Exception>() {
            @Override
            public void Success(Integer balance) {
                // The reply may arrive after the fragment is detached, and then the views and
                // getString are not used.
                if (!isAdded()) return;
                balanceDisplay.setText(getString(R.string.balance_amount, BankInfo.getBalanceConvertion(balance)));
            }

            @Override
            public void Failure(Exception e) {
                Log.d(TAG, "Unable to get credit balance", e);
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Unable to retrieve credit balance try again later", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the prompt only when the provider lists fields it still needs. An account that has
     * never been set up has no verification data; that is not an error here, so the prompt stays
     * hidden.
     */
    private void loadAccountVerification() {
        User user = home_activity.cUser;
        if (user == null) return;
        BankInfo.getAccountVerification(user.getId(), new onSucFail<BankInfo.StripeVerfication, Exception>() {
            @Override
            public void Success(BankInfo.StripeVerfication verification) {
                if (!isAdded()) return;
                List<String> fieldsNeeded = verification.getNamesOfFeildsNeeded();
                if (fieldsNeeded == null || fieldsNeeded.isEmpty()) {
                    accountInfoNeeded.setVisibility(View.GONE);
                    return;
                }
                String message = "Your account needs more information before you can withdraw.";
                if (verification.getDueBy() != null) {
                    message += " Due by " + verification.getDueBy() + ".";
                }
                accountInfoNeededDisplay.setText(message);
                accountInfoNeeded.setVisibility(View.VISIBLE);
                // The listener is set again on every reload, so it always carries the latest
                // verification.
                accountInfoNeeded.setOnClickListener(v -> openMoreCustomerInfo(verification));
            }

            @Override
            public void Failure(Exception e) {
                Log.d(TAG, "No account verification to show", e);
                if (!isAdded()) return;
                accountInfoNeeded.setVisibility(View.GONE);
            }
        });
    }

    private void loadPosts() {
        User user = home_activity.cUser;
        if (user == null) {
            noPostsDisplay.setVisibility(View.VISIBLE);
            return;
        }
        List<PostType.PostContentType> types = new ArrayList<>();
        types.add(PostType.PostContentType.AUDIO);
        types.add(PostType.PostContentType.IMAGE);
        types.add(PostType.PostContentType.TEXT);
        types.add(PostType.PostContentType.VIDEO);
        Post.getUsersPosts(user.getId(), null, POSTS_LIMIT, types, new onSucFail<List<Post>, Exception>() {
            @Override
            public void Success(List<Post> result) {
                if (!isAdded()) return;
                // Cleared even on a null result, so an empty reply empties the list.
                posts.clear();
                if (result != null) posts.addAll(result);
                // The query groups posts by type; the earnings list is newest first across all
                // types.
                Collections.sort(posts, (a, b) -> {
                    // Posts with no creation time go last; two such posts keep their order.
                    if (a.getCreatedAt() == null) return b.getCreatedAt() == null ? 0 : 1;
                    if (b.getCreatedAt() == null) return -1;
                    return b.getCreatedAt().compareTo(a.getCreatedAt());
                });
                cashAdapter.notifyDataSetChanged();
                noPostsDisplay.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void Failure(Exception e) {
                Log.e(TAG, "Unable to load posts", e);
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Unable to load your posts please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The payout sheet looks up the saved card and bank account itself and goes on to the
     * transfer screen.
     */
    private void openWithdraw() {
        SelectFundingFragment selectFundingFragment = SelectFundingFragment.newInstance();
        selectFundingFragment.show(getFragmentManager(), selectFundingFragment.getClass().getSimpleName());
    }

    private void openMoreCustomerInfo(BankInfo.StripeVerfication verification) {
        MoreCustomerInfoFragment moreCustomerInfoFragment =
                MoreCustomerInfoFragment.newInstance(verification.getDisabledReason(), verification.getDueBy());
        moreCustomerInfoFragment.show(getFragmentManager(), moreCustomerInfoFragment.getClass().getSimpleName());
    }

    /**
     * Opens the tapped post among the user's own posts; Back returns to this tab.
     */
    private void openPost(int position) {
        User user = home_activity.cUser;
        // The position may refer to a list that has changed since it was drawn, so it is checked
        // before use.
        if (user == null || position < 0 || position >= posts.size()) return;
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, DetailPosts.openUserPost(user.getId(), posts.get(position).getId()))
                .addToBackStack(null)
                .commit();
    }
}

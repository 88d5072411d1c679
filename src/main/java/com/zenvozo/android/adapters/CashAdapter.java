/*
 * Shows posts as rows, each with a thumbnail, creation date, amount raised, goal and the amount of
 * the most recent donation. onCreateViewHolder inflates cash_post_item for each new holder, and
 * onBindViewHolder fills it from the post at that position. The latest donation comes back through
 * an asynchronous callback, so the bound post is stored as the row's tag and checked when the
 * answer arrives. Taps on a row go to the listener given to the constructor, together with the
 * holder's adapter position.
 */
package com.zenvozo.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenvozo.android.R;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.user.BankInfo;
import com.zenvozo.android.models.user.Donation;
import com.zenvozo.android.util.OnItemClickListener;
import com.zenvozo.android.util.onSucFail;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CashAdapter extends RecyclerView.Adapter<CashAdapter.ViewHolder> {
    public static final String TAG = "Cash adapter";

    /**
     * The constructor stores the caller's list reference as is, so a caller that changes the list
     * must notify the adapter itself.
     */
    private List<Post> mPostItems;
    private Context context;
    private LayoutInflater inflater;

    /**
     * May be null, in which case onClick does nothing.
     */
    private OnItemClickListener onItemClickListener;


    public CashAdapter(Context context, List<Post> mPostItems, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.mPostItems = mPostItems;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cash_post_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Glide shows the placeholder drawable until the image for getImageReference loads, then
        // scales it to fit inside the thumbnail.
        Glide.with(context).load(mPostItems.get(position).getImageReference())
                .apply(new RequestOptions().centerInside()
                .placeholder(R.drawable.ic_image_black_24dp)).into(holder.postThumb);

         //get the last time someone donated and add that value the holder.lastFund Textview
        // A reused row drops the previous post's value, and an answer for a post this row no
        // longer shows is dropped.
        final Post post = mPostItems.get(position);
        // Success compares the tag by identity, so only this same Post object passes the check,
        // not an equal copy.
        holder.itemView.setTag(post);
        holder.lastFund.setText("");
        Donation.getPostLatestDonation(post.getId(), new onSucFail<Integer, Exception>() {
            @Override
            public void Success(Integer amount) {
                if (holder.itemView.getTag() != post) return;
                // The amount goes through BankInfo.getBalanceConvertion before display, the same
                // conversion used below for the raised and goal values.
                holder.lastFund.setText(String.valueOf(BankInfo.getBalanceConvertion(amount)));
            }

            @Override
            public void Failure(Exception error) {
                // On failure the row shows no latest donation; the error is only logged.
                Log.e(TAG, "Unable to get the latest donation to this post", error);
            }
        });
         //show the time the post has been created
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd',' yyy", Locale.US);
        // The pattern gives the full month name, a two-digit day, a comma and the year in
        // Locale.US. The three-letter year field still prints the full year.
        holder.dateCreated.setText("Date: " + sdf.format(mPostItems.get(position).getCreatedAt()));

        holder.raised.setText(String.valueOf(BankInfo.getBalanceConvertion(mPostItems.get(position).getDonationAmount())));

        // A null goal shows the literal text "none" instead of a converted amount.
        holder.goal.setText(mPostItems.get(position).getDonationGoal() != null
                ? String.valueOf(BankInfo.getBalanceConvertion(mPostItems.get(position).getDonationGoal())) : "none");

    }

    @Override
    public int getItemCount() {
        return mPostItems.size();
    }

     /**
      * Only the rl_post_item layout has the click listener, not the whole item view.
      */
     protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView postThumb;
        TextView goal;
        TextView dateCreated;
        TextView lastFund;
        TextView raised;
        RelativeLayout postItem;

        public ViewHolder(View itemView) {
            super(itemView);
            postThumb = itemView.findViewById(R.id.iv_post_thumb);
            goal = itemView.findViewById(R.id.tv_goal_value);
            dateCreated = itemView.findViewById(R.id.post_date_mark);
            lastFund = itemView.findViewById(R.id.tv_fund_value);
            raised = itemView.findViewById(R.id.tv_raised_value);
            postItem = itemView.findViewById(R.id.rl_post_item);


            postItem.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // The position is passed unchanged. RecyclerView reports NO_POSITION (-1) while the
            // row is being removed or has not been laid out yet.
            if (CashAdapter.this.onItemClickListener != null)
                CashAdapter.this.onItemClickListener.onItemClick(getAdapterPosition(), v);
        }
    }
}

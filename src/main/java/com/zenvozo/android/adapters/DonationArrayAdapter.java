/*
 * Renders DonationAmount items as list rows, each showing a pluralized credit count and its USD
 * equivalent. The constructor passes no list, so items live in ArrayAdapter's own storage and are
 * filled through the base class. getView supplies its own layout instead of a resource id.
 */
package com.zenvozo.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.models.post.DonationAmount;
import com.zenvozo.android.util.NumberFormat;

public class DonationArrayAdapter extends ArrayAdapter<DonationAmount> {


    private final Context context;
    private LayoutInflater inflater;

    public DonationArrayAdapter(@NonNull Context context) {
        // Resource 0 is never inflated, because getView is overridden and inflates
        // row_donation_amount directly.
        super(context, 0);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    class ViewHolder {
        TextView amount;
        TextView creditEquivilantAmount;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_donation_amount, parent, false);
        }

        // A new holder and fresh findViewById lookups are made on each call, and the holder is not
        // stored on the view.
        ViewHolder holder = new ViewHolder();
        holder.amount = convertView.findViewById(R.id.credit_amount);
        holder.creditEquivilantAmount = convertView.findViewById(R.id.credit_equivilant_amount);

        DonationAmount donationAmount = getItem(position);

        // getAmount both picks the plural form for the locale and, formatted by
        // NumberFormat.format, fills the number into it.
        String creditAmount =
                context.getResources().getQuantityString(R.plurals.credit_amount_formated
                        , donationAmount.getAmount(), NumberFormat.format(donationAmount.getAmount()));

        holder.amount.setText(creditAmount);
        // The currency argument is always the fixed text "USD".
        holder.creditEquivilantAmount.setText(context.getString(R.string.equivilant_value_credits,
                donationAmount.getFormattedAmount(), "USD"));


        return convertView;
    }
}

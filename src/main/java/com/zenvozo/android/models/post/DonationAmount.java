/*
 * Turns an integer amount into US-dollar strings: the amount divided by ten, a fee and a total
 * charge.
 */
package com.zenvozo.android.models.post;

import java.text.NumberFormat;
import java.util.Locale;

public class DonationAmount {
    private String formattedAmount;
    private int amount;
    private String formattedFee;
    /**
     * Both strings are computed once here; for example, 50 gives $5.00 and a fee of $1.50.
     */
    public DonationAmount(int amount) {
        this.amount = amount;
        formatNumber(this.amount);
        formatFee(this.amount);
    }

    private void formatFee(int amount)
    {
        //((amount / 10.0) * .3)
        this.formattedFee = NumberFormat.getCurrencyInstance(Locale.US).format((amount / 10.0) * .3);
    }

    /**
     * The float parameter keeps amount / 10 from being integer division, so 55 gives $5.50 rather
     * than $5.00.
     */
    private void formatNumber(float amount)
    {
        this.formattedAmount = NumberFormat.getCurrencyInstance(Locale.US).format((amount / 10));
    }
    public String getLocalFee() {
        return this.formattedFee;
    }
    /**
     * Computed on each call: 50 gives (5.00 + 0.30) / 0.971, about 5.458, formatted as $5.46.
     */
    public String getTotalChargeAmount()
    {
        //(total + .30) / .971
        return NumberFormat
                            .getCurrencyInstance(Locale.US)
                            .format((((amount / 10.0) + 0.30) / .971));

    }
    public int getAmount() {
        return amount;
    }

    /**
     * Refreshes formattedAmount only; the fee keeps the value computed in the constructor.
     */
    public void setAmount(int amount) {
        this.amount = amount;
        formatNumber(this.amount);
    }

    public String getFormattedAmount() {
        return formattedAmount;
    }

    public void setFormattedAmount(String formattedAmount) {
        this.formattedAmount = formattedAmount;
    }
}

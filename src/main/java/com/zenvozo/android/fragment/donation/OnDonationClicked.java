package com.zenvozo.android.fragment.donation;

import com.zenvozo.android.models.post.DonationAmount;

/**
 * Callback handed to DonationSelectFragment and DonationPickerDialogFragment; it receives the
 * amount the user picked.
 */
public interface OnDonationClicked {
    /**
     * It has a single method, so callers can pass a lambda.
     */
    void onClick(DonationAmount donationAmount);
}

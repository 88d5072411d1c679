/*
 * A bottom-sheet dialog that lets the user choose where a payout goes, either a saved bank account
 * or a saved debit card, and then opens TransferActivity with that choice. When the view is
 * created it asks BankInfo for the user's default instant card and bank account, and each async
 * callback fills its row, sets its has-flag and refreshes the continue button. Checking either
 * radio button records that account's display number, fee label, type and fee amount through
 * setDefaultAccount, and the continue button passes those values on. A new card can be scanned
 * with card.io; the scan comes back in onActivityResult and is saved through BankInfo. Swiping a
 * row left swaps its radio button for a remove button.
 */
package com.zenvozo.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.AddBankAccountActivity;
import com.zenvozo.android.activity.TransferActivity;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.models.user.BankInfo;
import com.zenvozo.android.models.user.Purchase;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.GRadioGroup;
import com.zenvozo.android.util.OnSwipeTouchListener;
import com.zenvozo.android.util.onSucFail;
import com.stripe.android.model.Card;

import io.card.payment.CardIOActivity;
import io.card.payment.CardType;
import io.card.payment.CreditCard;

import java.util.Objects;

public class SelectFundingFragment extends BottomSheetDialogFragment {
    private AppCompatButton mContinueBtn;
    private TextView mCardNumber, mCardType, mBankAccountNumber, mBankName, mRemoveBankAccount, mRemoveCard;
    private RelativeLayout mUserCard, mUserBank;
    private RadioButton mBankAccountSelected, mCardSelected;
    /**
     * Presence flags written by the lookup callbacks, saveCard and the remove methods;
     * updateButtonState needs at least one of them true.
     */
    private boolean hasBankAccount;
    private boolean hasDebitCard;
    /**
     * Account ids taken from BankInfo results and returned by getSeletionId as the destination id;
     * each stays null until its lookup or save succeeds.
     */
    private String selectedCardInfo;
    private String selectedBankInfo;
    private String redactedCardNumber, redactedBankNumber;
    /**
     * Written only by setDefaultAccount when a radio becomes checked, so they keep the last
     * checked choice even after that radio is unchecked.
     */
    private String defaultFee, defaultAccountType, defaultAccuntNum;
    private double feeActual;
    /**
     * Starts true and is recomputed by setCardDetails from the card's payout methods; it decides
     * getPayoutType and whether the card radio can be checked.
     */
    private boolean doesCardSupportInstantPayouts = true;

    public SelectFundingFragment() {
    }

    public static SelectFundingFragment newInstance() {
        return new SelectFundingFragment();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_select_funding, container);

        // Both flags start false, so the updateButtonState call at the end of this method leaves
        // continue disabled until a lookup reports an account.
        hasBankAccount = false;
        hasDebitCard = false;

        //add a bank account button;
        contentView.findViewById(R.id.rl_add_bank).setOnClickListener(this::addBankAccount);
        //add a debit card button;
        contentView.findViewById(R.id.rl_add_card).setOnClickListener(view -> addInstantCard(view));
        //cancel button;
        AppCompatButton mCancelBtn = contentView.findViewById(R.id.btn_cancel);
        mCancelBtn.setOnClickListener(v -> cancelTransfer());
        mContinueBtn = contentView.findViewById(R.id.btn_continue);
        mContinueBtn.setOnClickListener(view -> {
            // Uses the values stored by the last setDefaultAccount call, not the rows as they are
            // now shown.
            if (hasBankAccount || hasDebitCard) {
                gotoTransfer(defaultAccountType, defaultAccuntNum, defaultFee, feeActual, getSeletionId(), getPayoutType());
            }
        });

        mCardNumber = contentView.findViewById(R.id.tv_card_number);
        mCardType = contentView.findViewById(R.id.tv_card_type);
        mBankAccountNumber = contentView.findViewById(R.id.tv_bank_number);
        mBankName = contentView.findViewById(R.id.tv_bank_type);
        mRemoveBankAccount = contentView.findViewById(R.id.btn_remove_bank_account);
        mRemoveCard = contentView.findViewById(R.id.btn_remove_card);
        mBankAccountSelected = contentView.findViewById(R.id.iv_bank_selected);
        mCardSelected = contentView.findViewById(R.id.iv_card_selected);

        mUserCard = contentView.findViewById(R.id.rl_user_card);
        // A left swipe hides the radio and shows the remove button, and a right swipe reverses
        // that; a tap is forwarded to the radio so touching anywhere on the row selects the card.
        mUserCard.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                mRemoveCard.setVisibility(View.GONE);
                mCardSelected.setVisibility(View.VISIBLE);
            }

            @Override
            public void preformClick() {
                mCardSelected.performClick();
            }

            @Override
            public void onSwipeLeft() {
                mRemoveCard.setVisibility(View.VISIBLE);
                mCardSelected.setVisibility(View.GONE);
            }
        });
        // The two radios sit in separate rows and are handed together to GRadioGroup; the instance
        // is not kept.
        new GRadioGroup(new RadioButton[]{mBankAccountSelected, mCardSelected});
        mUserBank = contentView.findViewById(R.id.rl_user_bank);
        mUserBank.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                mRemoveBankAccount.setVisibility(View.GONE);
                mBankAccountSelected.setVisibility(View.VISIBLE);
            }

            @Override
            public void preformClick() {
                mBankAccountSelected.performClick();
            }

            @Override
            public void onSwipeLeft() {
                mRemoveBankAccount.setVisibility(View.VISIBLE);
                mBankAccountSelected.setVisibility(View.GONE);
            }
        });

        mCardSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Card payouts carry a fixed 1.00 fee with the label "$1.00 Fee". Unchecking
                    // stores nothing and only refreshes the button.
                    setDefaultAccount(redactedCardNumber, "$1.00 Fee", "Debit", 1.00);
                }
                updateButtonState();
            }
        });
        mBankAccountSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Bank payouts carry no fee and are labelled "Free".
                    setDefaultAccount(redactedBankNumber, "Free", "Bank", 0.00);
                }
                updateButtonState();
            }
        });

        mRemoveCard.setOnClickListener(v -> removeCard());
        mRemoveBankAccount.setOnClickListener(v -> removeBankAccount());

        // At this point no radio is checked and both flags are false, so the button starts grey
        // and disabled.
        updateButtonState();
        return contentView;
    }

    private BankInfo.PayoutType getPayoutType() {
        // INSTANT only when the card is checked and supports it; a bank choice is always STANDARD.
        // Example: card checked but its payout methods lack "instant" gives STANDARD, although
        // setCardDetails then unchecks and disables that radio.
        return mCardSelected.isChecked() && doesCardSupportInstantPayouts ?
                BankInfo.PayoutType.INSTANT : BankInfo.PayoutType.STANDARD;
    }


    private String getSeletionId() {
        // When neither radio is checked this returns the bank id, but continue is disabled in that
        // state.
        return mCardSelected.isChecked() ? selectedCardInfo : selectedBankInfo;
    }

    private void addInstantCard(View view) {
        openCardPicker();
    }

    /**
     * GO to transfer money activity
     */
    public void gotoTransfer(String account_type, String account_number, String fee, double actualFee,
                             String destinationAccountId, BankInfo.PayoutType payoutType) {
        // The dialog is dismissed before the activity starts. The payout type travels as its enum
        // name so a receiver can turn it back with valueOf.
        dismiss();
        Intent intent = new Intent(getContext(), TransferActivity.class);
        intent.putExtra("account_type", account_type);
        intent.putExtra("account_num", account_number);
        intent.putExtra("fee", fee);
        intent.putExtra(TransferActivity.DESTINATION_ACCOUNT_ID, destinationAccountId);
        intent.putExtra(TransferActivity.WITHDRAW_TYPE, payoutType.name());
        intent.putExtra("fee_actual", actualFee);
        startActivity(intent);
    }

    public void cancelTransfer() {
        dismiss();
    }

    public void addBankAccount(View view) {
        dismiss();
        Intent intent = new Intent(getContext(), AddBankAccountActivity.class);
        startActivity(intent);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The card and bank lookups run independently and may finish in either order; every
        // callback refreshes the button so the final state does not depend on order.
        if (home_activity.cUser != null) {
            BankInfo.getInstantDefaultCardInfo(home_activity.cUser.getId(), new onSucFail<Card, Exception>() {
                @Override
                public void Failure(Exception excepcion) {
                    //no card available
                    hasDebitCard = false;
                    mUserCard.setVisibility(View.GONE);
                    updateButtonState();
                }

                @Override
                public void Success(Card card) {
                    if (card != null) {
                        hasDebitCard = true;
                        setCardDetails(card);
                        updateButtonState();
                    } else {
                        hasDebitCard = false;
                        mUserCard.setVisibility(View.GONE);
                        updateButtonState();
                    }
                }
            });
        }
        if (home_activity.cUser != null) {
            BankInfo.getUserBankInfo(home_activity.cUser.getId(), new onSucFail<BankInfo.BankAccountInfo, Exception>() {
                @Override
                public void Failure(Exception excepcion) {
                    hasBankAccount = false;
                    updateButtonState();
                }

                @Override
                public void Success(BankInfo.BankAccountInfo bankAccountInfo) {
                    if (bankAccountInfo != null) {
                        hasBankAccount = true;
                        setBankDetails(bankAccountInfo);
                        updateButtonState();
                    } else {
                        hasBankAccount = false;
                        mUserBank.setVisibility(View.GONE);
                        updateButtonState();
                    }
                }
            });
        }
    }

    private void setBankDetails(BankInfo.BankAccountInfo bankAccInfo) {
        // The callback may arrive after the fragment is detached, and getResources would then
        // throw IllegalStateException, so the row is filled only while added.
        if (home_activity.cUser != null && isAdded()) {
            User user = home_activity.cUser;
            selectedBankInfo = bankAccInfo.getId();
            mUserBank.setVisibility(View.VISIBLE);
            mBankAccountNumber.setText("Bank Account" + " " + bankAccInfo.getLast4());
            mBankName.setText(bankAccInfo.getBank_name());
            // Formats the last four digits into a string resource; this is the number stored when
            // the bank radio is checked.
            redactedBankNumber = getResources().getString(R.string.readacted_bank_number, bankAccInfo.getLast4());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 43 is the request code used by openCardPicker; results without a scan extra are ignored.
        if (requestCode == 43 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
            String resultStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

            // The card is saved whatever isExpiryValid returns; the checks below only extend the
            // summary text.
            saveCard(scanResult.cardNumber, scanResult.expiryMonth, scanResult.expiryYear,
                    scanResult.cvv, scanResult.getCardType());

            if (scanResult.isExpiryValid()) {
                resultStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
            }

            if (scanResult.cvv != null) {
                // Never log or display a CVV
                resultStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
            }

            if (scanResult.postalCode != null) {
                resultStr += "Postal Code: " + scanResult.postalCode + "\n";
            }

        }
    }

    /**
     * Starts the card.io scanner requiring expiry and CVV but no postal code; the result returns
     * to onActivityResult under request code 43.
     */
    private void openCardPicker() {
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        startActivityForResult(scanIntent, 43);
    }

    /**
     * Builds a USD Stripe Card from the scanned fields and stores it as the user's default instant
     * card through BankInfo.
     */
    private void saveCard(String cnum, int expmonth, int expyear, String cvv, CardType cardType) {
        Card card = new Card(
                cnum,
                expmonth,
                expyear,
                cvv
        );
        card.setCurrency("USD");

        BankInfo.setAddDefaultInstantCard(getContext(), home_activity.cUser.getId(), card, new onSucFail<Card, Exception>() {
            @Override
            public void Failure(Exception excepcion) {
                // A failure after the fragment is detached is dropped, since getString needs an
                // attached fragment.
                if (!isAdded()) return;
                Toast.makeText(getContext(),
                        getString(R.string.card_error) + ": " + excepcion.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void Success(Card savedCard) {
                // No isAdded check is needed here because setCardDetails and updateButtonState
                // check it themselves.
                hasDebitCard = true;
                setCardDetails(savedCard);
                updateButtonState();
            }
        });
    }

    private void setCardDetails(Card card) {
        if (home_activity.cUser != null && isAdded()) {
            // Reset to false, then set true if any listed payout method equals "instant";
            // Objects.equals also handles null entries. The cast requires BankInfo to hand back a
            // Purchase.CardInfo, otherwise a ClassCastException is thrown.
            doesCardSupportInstantPayouts = false;
            selectedCardInfo = card.getId();
            Purchase.CardInfo cardInfo = (Purchase.CardInfo) card;
            for (String method : cardInfo.getAvailable_payout_methods()) {
                if (Objects.equals(method, "instant")) {
                    doesCardSupportInstantPayouts = true;
                }
            }
            mCardSelected.setEnabled(doesCardSupportInstantPayouts);
            // If the radio was checked, unchecking it fires its listener, which refreshes the
            // continue button.
            if (!doesCardSupportInstantPayouts) mCardSelected.setChecked(false);

            redactedCardNumber = getResources().getString(R.string.readacted_card_number, card.getLast4());
            mUserCard.setVisibility(View.VISIBLE);
            mCardNumber.setText(redactedCardNumber);

            // Shows the brand followed by "(Supports Instant Payouts)" or "(Standard Payouts
            // Only)".
            mCardType.setText(card.getBrand() + " (" +
                    (doesCardSupportInstantPayouts ? "Supports Instant Payouts" : "Standard Payouts Only") + ")");
        }
    }


    private void removeCard() {
        // Only local state, the selection and visibility change here. The account is not removed
        // through BankInfo, so it returns on the next lookup.
        hasDebitCard = false;
        mCardSelected.setChecked(false);
        mUserCard.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.debit_card_removed), Toast.LENGTH_SHORT).show();
    }

    private void removeBankAccount() {
        // As with removeCard, only local state changes. Unchecking a checked radio refreshes the
        // button through its listener.
        hasBankAccount = false;
        mBankAccountSelected.setChecked(false);
        mUserBank.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.bank_account_removed), Toast.LENGTH_SHORT).show();
    }

    private void updateButtonState() {
        // Returns early when detached because getResources would throw.
        if (!isAdded()) return;
        // Continue is enabled only when at least one account is present and one radio is checked.
        // Example: the bank has loaded but nothing is checked, so the button stays grey and
        // disabled.
        if ((!hasBankAccount && !hasDebitCard) || (!mCardSelected.isChecked() && !mBankAccountSelected.isChecked())) {
            mContinueBtn.setEnabled(false);
            mContinueBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_fill_grey, null));
        } else {
            mContinueBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_fill_green, null));
            mContinueBtn.setEnabled(true);
        }
    }

    /**
     * Stores what the continue button later passes to gotoTransfer.
     */
    private void setDefaultAccount(String redacredNumber, String fee, String type, double actualFee) {
        defaultAccuntNum = redacredNumber;
        defaultAccountType = type;
        defaultFee = fee;
        feeActual = actualFee;
    }
}

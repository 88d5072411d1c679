/*
 * Bottom-sheet dialog that lets the user pick one of a fixed set of credit amounts to donate to a
 * post. It then checks the user's converted credit balance and either goes straight to a
 * confirmation page or first has the user buy enough credits with a saved or newly scanned card.
 * One ViewFlipper steps through the pages, with a second flipper nested inside for the card state.
 * Fields carry state between the asynchronous steps: the chosen donation, the balance, the
 * purchase choice and the isAddingCredits flag, which configureConfirmDonation and confirmAccepted
 * read. setupDialog must run first because it stores the views every later step uses;
 * openCardPicker returns through onActivityResult to saveCard, which refreshes the card display
 * through doesUserHaveCard.
 */
package com.zenvozo.android.fragment.donation;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.NumberViewPagerAdapter;
import com.zenvozo.android.models.post.DonationAmount;
import com.zenvozo.android.models.user.BankInfo;
import com.zenvozo.android.models.user.Donation;
import com.zenvozo.android.models.user.Purchase;
import com.zenvozo.android.util.NumberFormat;
import com.zenvozo.android.util.onSucFail;
import com.zenvozo.android.views.ScrollableViewPager;
import com.stripe.android.model.Card;

import io.card.payment.CardIOActivity;
import io.card.payment.CardType;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DonationSelectFragment extends BottomSheetDialogFragment {

    public static final String TAG = "Donation Select frag";
    private static final String POST_ID = "postId";
    /**
     * Request code for the card scanner; onActivityResult only handles results that carry this
     * code.
     */
    public static final int CARD_SCAN_REQUEST_CODE = 43;

    /**
     * Amount chosen on the first page, set in moveToConfirmOptions and read by the confirmation
     * and submission steps.
     */
    DonationAmount donationAmountToSend;
    /**
     * Credit pack chosen on the add-credits page. It is only set on that path, so it is read only
     * while isAddingCredits is true.
     */
    DonationAmount creditsToPurchase;
    /**
     * Balance after BankInfo.getBalanceConvertion, stored by the balance callback; the
     * confirmation page subtracts the donation from this value.
     */
    int crediBalance;
    /**
     * Looked up only once the balance check has chosen the add-credits path, so it is null before
     * then; the card callbacks enable it once a card is known.
     */
    AppCompatButton addCreditsBtn;
    /**
     * Nested flipper for the card area: child 0 is shown while a card save runs, child 1 offers to
     * add a card, and child 2 shows the saved card.
     */
    ViewFlipper cardSelector;
    View contentView;

    private String postId;
    private OnDonationClicked onDonationClicked;

    /**
     * Fixed choices in ascending order. Pager positions map straight to indexes of this list, and
     * index 0 supplies the labels shown before any swipe.
     */
    List<DonationAmount> donationAmounts = new ArrayList<>();

    /**
     * Set to true only when the donation exceeds the balance and never reset here, so it stays
     * true for this fragment instance once set.
     */
    boolean isAddingCredits = false;

    /**
     * Fills the four choices: 1, 10, 100 and 1000.
     */
    public DonationSelectFragment() {
        donationAmounts.add(new DonationAmount(1));
        donationAmounts.add(new DonationAmount(10));
        donationAmounts.add(new DonationAmount(100));
        donationAmounts.add(new DonationAmount(1000));

    }

    /**
     * Passes the post id through the arguments bundle rather than a field, so Android can restore
     * it when it recreates the fragment with the no-argument constructor.
     */
    public static DonationSelectFragment openPost(String postId) {
        DonationSelectFragment fragment = new DonationSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putString(POST_ID, postId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, such as when the fragment is built directly instead of through
        // openPost, postId stays null.
        if (getArguments() != null) {
            postId = getArguments().getString(POST_ID);
        }
    }

    /**
     * Outer page flipper, kept so that confirmAccepted and the delayed showNext in
     * configureConfirmDonation can reach it outside setupDialog.
     */
    private ViewFlipper vf;

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        // This local variable shadows the contentView field, which holds the same view for
        // doesUserHaveCard.
        @SuppressLint("InflateParams") final View contentView = View.inflate(getContext(), R.layout.fragment_donation_select, null);
        // Stored so that methods without a local reference, such as doesUserHaveCard, can look up
        // views in this layout.
        this.contentView = contentView;
        final ViewFlipper flipper = contentView.findViewById(R.id.flipper);
        vf = flipper;
        //first spinner sets the numbers of credits to send
        final ScrollableViewPager donationAmountSelector = contentView.findViewById(R.id.scrollable_view_pager);
        // The adapter wraps donationAmounts itself, so a pager position is an index into that
        // list; the page listener and moveToConfirmOptions rely on this.
        donationAmountSelector.setAdapter(new NumberViewPagerAdapter(getContext(), donationAmounts));
        donationAmountSelector.setAnimationEnabled(true);
        donationAmountSelector.setFadeEnabled(true);
        donationAmountSelector.setFadeFactor(0.1f);
        AppCompatButton sendCreditsBtn = contentView.findViewById(R.id.btn_send_credits);
        // A ViewPager starts on item 0, so the button and value label are seeded from the first
        // amount, here 1 credit.
        sendCreditsBtn.setText(String.format(getString(R.string.send_10_credits), NumberFormat.format(donationAmounts.get(0).getAmount())));
        ((TextView) contentView.findViewById(R.id.local_value_amount)).setText(String.format(getString(R.string.is_equal_to_1_00_in_usd_value), donationAmounts.get(0).getFormattedAmount()));
        sendCreditsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToConfirmOptions(flipper, donationAmountSelector, contentView);
            }
        });

        // Keeps the send button text and the local-value label in step with whichever amount page
        // is selected.
        donationAmountSelector.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((AppCompatButton) contentView.findViewById(R.id.btn_send_credits)).setText(String.format(getString(R.string.send_10_credits), NumberFormat.format(donationAmounts.get(position).getAmount())));
                ((TextView) contentView.findViewById(R.id.local_value_amount)).setText(String.format(getString(R.string.is_equal_to_1_00_in_usd_value), donationAmounts.get(position).getFormattedAmount()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        contentView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the sheet with no server call.
                dialog.cancel();
            }
        });

        dialog.setContentView(contentView);
        // Taps outside the sheet no longer dismiss it; swiping can still close it until
        // setCancelable(false) removes that too.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Advances the flipper, records the chosen amount, then fetches the balance after one second
     * and picks the path. A balance below the donation leads to the add-credits page with its card
     * checks; otherwise it jumps to the confirmation page. A failed balance fetch leaves the
     * flipper on the page shown by the first showNext.
     */
    private void moveToConfirmOptions(ViewFlipper vf,
                                      final ScrollableViewPager donationAmountSelector,
                                      final View contentView) {
        // The flip happens before the balance request, so the next page is on screen while the
        // delayed fetch runs.
        vf.showNext();
        // Read before the delay, so a later swipe on the first pager cannot change the amount
        // being checked.
        donationAmountToSend = donationAmounts.get(donationAmountSelector.getCurrentItem());
        new Handler().postDelayed(
                () -> BankInfo.getCreditAvailableBalance(home_activity.cUser.getId(), new onSucFail<Integer, Exception>() {
                    @Override
                    public void Success(Integer balance) {
                        crediBalance = BankInfo.getBalanceConvertion(balance);

                        // Example: with a converted balance of 5 and a chosen donation of 10, 10 >
                        // 5, so the user must buy credits first.
                        if (donationAmountToSend.getAmount() > BankInfo.getBalanceConvertion(balance)) {
                            vf.showNext();
                            isAddingCredits = true;
                            // Filters a copy so that donationAmounts, which backs the first pager
                            // and its labels, keeps all four entries.
                            List<DonationAmount> available = new ArrayList<>(donationAmounts);
                            Iterator<DonationAmount> iterator = available.iterator();
                            while (iterator.hasNext()) {
                                int amount = iterator.next().getAmount();
                                // Keeps only packs that, with the balance, cover the donation, and
                                // always drops the 1-credit pack. Example: balance 5 and donation
                                // 100 remove 1 (the rule) and 10 (10 + 5 < 100), leaving 100 and
                                // 1000.
                                if (amount + BankInfo.getBalanceConvertion(balance) < donationAmountToSend.getAmount()
                                        || amount == 1) {
                                    //cannot use the amount so remove it
                                    iterator.remove();
                                }
                            }

                            // The second pager is bound to the filtered list, so its positions
                            // index available and not donationAmounts.
                            final ScrollableViewPager addModeSelector = contentView.findViewById(R.id.scrollable_add_view_pager);
                            addModeSelector.setAdapter(new NumberViewPagerAdapter(getContext(), available));
                            addModeSelector.setAnimationEnabled(true);
                            addModeSelector.setFadeEnabled(true);
                            addModeSelector.setFadeFactor(0.1f);

                            ((TextView) contentView.findViewById(R.id.available_credits_display)).setText(String.valueOf(BankInfo.getBalanceConvertion(balance)));
                            ((TextView) contentView.findViewById(R.id.credits_donating_display)).setText(NumberFormat.format(donationAmountToSend.getAmount()));
                            ((TextView) contentView.findViewById(R.id.add_local_value_amount)).setText(String.format(getString(R.string.is_equal_to_1_00_in_usd_value), donationAmounts.get(0).getFormattedAmount()));
                            addCreditsBtn = contentView.findViewById(R.id.btn_add_credits);
                            cardSelector = contentView.findViewById(R.id.card_adder_view_flipper);

                            ((TextView) contentView.findViewById(R.id.add_credit_card_btn)).setOnClickListener(view -> openCardPicker());
                            // Asks whether a card is on file, then loads its brand and last four
                            // digits, since buying credits needs a payment card.
                            Purchase.doesUserHaveCard(home_activity.cUser.getId(), new onSucFail<Boolean, Exception>() {
                                @Override
                                public void Success(Boolean aBoolean) {
                                    if (aBoolean) {
                                        Purchase.getUserCardInfo(home_activity.cUser.getId(), new onSucFail<Card, Exception>() {
                                            @Override
                                            public void Success(Card card) {
                                                DonationSelectFragment.this.contentView = contentView;
                                                ((TextView) contentView.findViewById(R.id.card_info_display)).setText(card.getBrand() + " " + card.getLast4());
                                                ((TextView) contentView.findViewById(R.id.card_info_change_textview)).setOnClickListener(view -> openCardPicker());
                                                // Only after card details arrive is the sheet
                                                // switched to the card view and the add-credits
                                                // button enabled.
                                                cardSelector.setDisplayedChild(2);
                                                addCreditsBtn.setEnabled(true);
                                            }

                                            @Override
                                            public void Failure(Exception e) {
                                                Log.d(TAG, "Unable to tell if user has a card", e);
                                                Toast.makeText(getContext(), "Unable to get check card info please try again later", Toast.LENGTH_LONG).show();
                                                // A failed card-info load falls back to the add-card
                                                // prompt so the user can supply a card again.
                                                cardSelector.setDisplayedChild(1);
                                            }
                                        });
                                    } else {
                                        // showNext assumes the card flipper starts on child 0, so
                                        // this lands on the add-card prompt, the same child
                                        // doesUserHaveCard chooses with setDisplayedChild(1).
                                        cardSelector.showNext();
                                        ((TextView) contentView.findViewById(R.id.add_credit_card_btn)).setOnClickListener(view -> openCardPicker());
                                    }
                                }

                                @Override
                                public void Failure(Exception e) {
                                    Log.d(TAG, "Unable to tell if user has a card", e);
                                    Toast.makeText(getContext(), "Check card info please try again later", Toast.LENGTH_LONG).show();
                                    cardSelector.setDisplayedChild(1);
                                }
                            });

                            // The pack is read at click time from the filtered list, then the
                            // confirmation page is filled for a purchase.
                            addCreditsBtn.setOnClickListener(view -> {
                                vf.showNext();
                                //need to add credits to account
                                creditsToPurchase = available.get(addModeSelector.getCurrentItem());
                                configureConfirmDonation(contentView);
                            });
                            ((TextView) contentView.findViewById(R.id.add_local_value_amount)).setText(String.format(getString(R.string.is_equal_to_1_00_in_usd_value), available.get(0).getFormattedAmount()));
                            // Updates the local value label from the filtered list as the user
                            // swipes between packs.
                            addModeSelector.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {
                                    ((TextView) contentView.findViewById(R.id.add_local_value_amount)).setText(String.format(getString(R.string.is_equal_to_1_00_in_usd_value), available.get(position).getFormattedAmount()));
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });

                        } else {
                            // Jumps by the child index of the confirmation page, skipping the
                            // add-credits pages, because the balance already covers the donation.
                            vf.setDisplayedChild(vf.indexOfChild(contentView.findViewById(R.id.donation_confirm)));
                            configureConfirmDonation(contentView);
                        }
                    }

                    @Override
                    public void Failure(Exception e) {

                    }
                }), 1000);
    }

    /**
     * Starts the card scanner requiring expiry date and CVV but not postal code; the result comes
     * back through onActivityResult with CARD_SCAN_REQUEST_CODE.
     */
    final void openCardPicker() {
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with another request code or with no data intent are ignored.
        if (requestCode == CARD_SCAN_REQUEST_CODE && data != null) {

            if (data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
                String resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
                // The card is saved before the expiry and CVV checks below, so it is submitted
                // whatever isExpiryValid returns.
                saveCard(scanResult.cardNumber, scanResult.expiryMonth, scanResult.expiryYear, scanResult.cvv, scanResult.getCardType());

                if (scanResult.isExpiryValid()) {
                    resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                }

                if (scanResult.cvv != null) {
                    // Never log or display a CVV
                    resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
                }

                if (scanResult.postalCode != null) {
                    String shadPost = resultDisplayStr + "Postal Code: " + scanResult.postalCode + "\n";
                }
            }
        }
    }

    /**
     * Builds a card from the scanned fields and stores it for the current user. On success a toast
     * names the card type after 700 ms and the card area is reloaded; on failure it returns to the
     * add-card prompt with the error after one second.
     */
    private void saveCard(String cardNumber, int expiryMonth, int expiryYear, String cvv, CardType cardType) {
        Card card = new Card(cardNumber, expiryMonth, expiryYear, cvv);
        // Shows child 0 of the card flipper while the save request is in flight.
        cardSelector.setDisplayedChild(0);
        Purchase.setCardToUser(getContext(), home_activity.cUser.getId(), card, new onSucFail<Card, Exception>() {
            @Override
            public void Success(Card card) {
                new Handler().postDelayed(
                        () -> Toast.makeText(getContext(),
                                getString(R.string.card_added, cardType.name), Toast.LENGTH_SHORT).show(), 700);
                // Reloads from the server so that the display and the add-credits button reflect
                // the stored card.
                doesUserHaveCard();
            }

            @Override
            public void Failure(Exception e) {
                new Handler().postDelayed(() -> {
                    cardSelector.setDisplayedChild(1);
                    Toast.makeText(getContext(), getString(R.string.card_error) + ": " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }, 1000);
            }
        });
    }

    /**
     * Same check as the one inside moveToConfirmOptions, but it reaches the layout through the
     * contentView field, so it needs setupDialog to have run. Any failure shows the add-card
     * prompt.
     */
    private void doesUserHaveCard() {
        Purchase.doesUserHaveCard(home_activity.cUser.getId(), new onSucFail<Boolean, Exception>() {
            @Override
            public void Success(Boolean aBoolean) {
                if (aBoolean) {
                    Purchase.getUserCardInfo(home_activity.cUser.getId(), new onSucFail<Card, Exception>() {
                        @Override
                        public void Success(Card card) {
                            ((TextView) contentView.findViewById(R.id.card_info_display)).setText(card.getBrand() + " " + card.getLast4());
                            ((TextView) contentView.findViewById(R.id.card_info_change_textview)).setOnClickListener(view -> openCardPicker());
                            cardSelector.setDisplayedChild(2);
                            addCreditsBtn.setEnabled(true);
                        }

                        @Override
                        public void Failure(Exception e) {
                            Log.d(TAG, "Unable to tell if user has a card", e);
                            Toast.makeText(getContext(), "Unable to get check card info please try again later", Toast.LENGTH_LONG).show();
                            cardSelector.setDisplayedChild(1);
                        }
                    });
                } else {
                    cardSelector.setDisplayedChild(1);
                    ((TextView) contentView.findViewById(R.id.add_credit_card_btn)).setOnClickListener(view -> openCardPicker());
                }
            }

            @Override
            public void Failure(Exception e) {
                Log.d(TAG, "Unable to tell if user has a card", e);
                Toast.makeText(getContext(), "Unable to get check card info please try again later", Toast.LENGTH_LONG).show();
                cardSelector.setDisplayedChild(1);
            }
        });
    }


    /**
     * Fills the confirmation page from donationAmountToSend and, when buying, creditsToPurchase,
     * and binds the accept button to confirmAccepted. For a purchase it also shows the purchase,
     * fee and total rows, loads the card preview and advances the flipper after one second.
     */
    final void configureConfirmDonation(View contentView) {
        TextView displayPaymentSource = contentView.findViewById(R.id.donation_payment_source_display);
        TextView creditsPurchased = contentView.findViewById(R.id.credits_purchased_display);
        TextView creditsSent = contentView.findViewById(R.id.credits_sent_display);
        TextView localValueOfCredits = contentView.findViewById(R.id.local_value_of_credits_display);
        TextView donationValue = contentView.findViewById(R.id.local_value_of_donation_display);
        TextView fees = contentView.findViewById(R.id.local_fee_display);
        TextView totalCharge = contentView.findViewById(R.id.local_total_charge_display);
        TextView newAvailable = contentView.findViewById(R.id.available_credits_display_t);

        AppCompatButton confirmDonationBtn = contentView.findViewById(R.id.btn_accept);
        confirmDonationBtn.setOnClickListener(v -> confirmAccepted());
        if (isAddingCredits) {
            // Placeholder text, replaced by the card preview if getUserCardInfo succeeds.
            displayPaymentSource.setText("Card");
            ((View) creditsPurchased.getParent()).setVisibility(View.VISIBLE);
            ((View) localValueOfCredits.getParent()).setVisibility(View.VISIBLE);
            ((View) fees.getParent()).setVisibility(View.VISIBLE);
            ((View) totalCharge.getParent()).setVisibility(View.VISIBLE);
            //credits to purchase
            creditsPurchased.setText(NumberFormat.format(creditsToPurchase.getAmount()));
            creditsSent.setText(NumberFormat.format(donationAmountToSend.getAmount()));
            //local value
            localValueOfCredits.setText(creditsToPurchase.getFormattedAmount());
            //amount being donated
            donationValue.setText(donationAmountToSend.getFormattedAmount());
            //fee
            fees.setText(creditsToPurchase.getLocalFee());
            //total charge
            totalCharge.setText(creditsToPurchase.getTotalChargeAmount());

            // Balance after the purchase and the gift. Example: balance 5, buying 100 and donating
            // 100 gives 100 + 5 - 100 = 5.
            newAvailable.setText(String.valueOf(creditsToPurchase.getAmount() + crediBalance - donationAmountToSend.getAmount()));
            Purchase.getUserCardInfo(home_activity.cUser.getId(), new onSucFail<Card, Exception>() {
                @Override
                public void Success(Card card) {
                    displayPaymentSource.setText(String.format(getString(R.string.debit_card_preview), card.getLast4()));
                }

                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to get card info", e);
                }
            });
            // The delay lets the card request run before the flipper advances to the next page.
            new Handler().postDelayed(() -> vf.showNext(), 1000);
        } else {
            displayPaymentSource.setText("Credit Balance");
            donationValue.setText(donationAmountToSend.getFormattedAmount());
            creditsSent.setText(NumberFormat.format(donationAmountToSend.getAmount()));
            // Example: balance 50 and donation 10 leave 40 credits.
            String remainingCredits = String.valueOf(((crediBalance - donationAmountToSend.getAmount())));
            Log.d(TAG, "Remaining Credits: " + remainingCredits);
            newAvailable.setText(remainingCredits);
        }
    }

    /**
     * Locks the sheet, shows flipper child 1 and submits. When buying, credits are added first and
     * the donation is sent only after that succeeds, so a failed donation still leaves the credits
     * added. Every outcome dismisses the sheet after a toast.
     */
    public void confirmAccepted() {
        this.setCancelable(false);
        vf.setDisplayedChild(1);
        if (isAddingCredits) {
            // Server amounts are ten times the displayed credit count; for example, buying 100
            // credits sends 1000.
            Purchase.addCredits(creditsToPurchase.getAmount() * 10, new onSucFail<Object, Exception>() {
                @Override
                public void Success(Object o) {
                    //credits added now amount is donated
                    Donation.donateToPost(postId, home_activity.cUser.getId(), donationAmountToSend.getAmount() * 10, "BALANCE", new onSucFail<String, Exception>() {
                        @Override
                        public void Success(String s) {
                            // Success closes after 700 ms and failures after 1000 ms, giving the
                            // toast time to be seen.
                            new Handler().postDelayed(() -> {
                                Toast.makeText(getContext(), "Successful donation", Toast.LENGTH_LONG).show();
                                dismiss();
                            }, 700);
                        }

                        @Override
                        public void Failure(Exception e) {
                            new Handler().postDelayed(() -> {
                                dismiss();
                                Toast.makeText(getContext(), "Unable to donate to post but credits were added: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }, 1000);
                        }
                    });
                }

                @Override
                public void Failure(Exception e) {
                    Log.d(TAG, "Unable to add credits to account", e);
                    new Handler().postDelayed(() -> {
                        dismiss();
                        Toast.makeText(getContext(), "Unable to add credits to your account: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }, 1000);
                }
            });
        } else {
            //donate directly
            Donation.donateToPost(postId, home_activity.cUser.getId(), donationAmountToSend.getAmount() * 10, "BALANCE", new onSucFail<String, Exception>() {
                @Override
                public void Success(String s) {
                    new Handler().postDelayed(() -> {
                        Toast.makeText(getContext(), "Successful donation", Toast.LENGTH_LONG).show();
                        dismiss();
                    }, 700);
                }

                @Override
                public void Failure(Exception e) {
                    new Handler().postDelayed(() -> {
                        dismiss();
                        Toast.makeText(getContext(), "Unable to donate to post: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }, 1000);
                }
            });
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is supplied through setupDialog, so this only delegates.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Registers the listener that donationFinished calls.
     */
    public void setOnDonationClicked(OnDonationClicked onDonationClicked) {
        this.onDonationClicked = onDonationClicked;
    }

    public void donationFinished(DonationAmount amount) {
        // Does nothing when no listener has been set.
        if (onDonationClicked != null)
            onDonationClicked.onClick(amount);
    }

    /**
     * Besides setting the usual flag, this rewires the sheet's outside-touch view and whether the sheet
     * can be swiped away. False removes both, so the sheet can only be closed in code.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        final Dialog dialog = getDialog();
        // These ids belong to the design library's bottom-sheet layout and are looked up in the
        // dialog's window.
        View touchOutside = dialog.getWindow().getDecorView().findViewById(R.id.touch_outside);
        View bottomSheet = dialog.getWindow().getDecorView().findViewById(R.id.design_bottom_sheet);
        if (cancelable) {
            touchOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels only while the dialog is on screen, so a late tap does not cancel it
                    // again.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            });
            BottomSheetBehavior.from(bottomSheet).setHideable(true);
        } else {
            touchOutside.setOnClickListener(null);
            BottomSheetBehavior.from(bottomSheet).setHideable(false);
        }
    }
}

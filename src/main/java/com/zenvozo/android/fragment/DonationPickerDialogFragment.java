/*
 * Bottom-sheet dialog that lets the user pick a donation amount from a fixed list, in one of two
 * modes chosen by the TYPE argument. In goal mode a tap on a row hands the amount to the
 * OnDonationClicked listener and closes the sheet. In amount mode the sheet also gathers payment
 * sources: asynchronous Purchase and BankInfo callbacks report whether the current user has a
 * card, a bank account and a credit balance, fill the source spinner through paymentAccounts, and
 * set shared flags that refreshDonateButton reads. Pressing donate then sends the chosen amount
 * for postId, so setPostId must be called before that button is used.
 */
package com.zenvozo.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.DonationArrayAdapter;
import com.zenvozo.android.fragment.donation.OnDonationClicked;
import com.zenvozo.android.models.post.DonationAmount;
import com.zenvozo.android.models.user.BankInfo;
import com.zenvozo.android.models.user.Donation;
import com.zenvozo.android.models.user.Purchase;
import com.zenvozo.android.util.onSucFail;
import com.stripe.android.model.Card;

import io.card.payment.CardIOActivity;
import io.card.payment.CardType;
import io.card.payment.CreditCard;

import java.util.ArrayList;

/**
 * Registers itself as the click listener for the cancel, add-card and donate buttons and as the
 * item-click listener for the amount list, telling them apart by view id and by donationType.
 */
public class DonationPickerDialogFragment extends BottomSheetDialogFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Bundle key for the mode; an absent key leaves donationType at 0, and 0 or any value other
     * than the two constants below makes onViewCreated dismiss the sheet.
     */
    public static final String TYPE = "donationType";
    public static final int DONATION_GOAL = 1;
    public static final int DONATION_AMOUNT = 2;

    private Activity activity;
    private TextView followersDisclaimer;
    private DonationArrayAdapter adapter;
    private ListView donationListView;
    private CircularProgressButton mDonateButton;
    private int donationType = 0;

    private OnDonationClicked onDonationClicked;
    /**
     * Last row tapped in the list; null until a tap, and refreshDonateButton enables donating only
     * once it is non-null.
     */
    private DonationAmount donationAmount;
    private CircularProgressButton addCardButton;
    /**
     * Set only when the card or bank details fetch succeeds, not by the existence checks alone;
     * refreshDonateButton does nothing while both flags are false.
     */
    private boolean hasDebitCard;
    private boolean hasBankAccount;
    private Spinner sourceSpinner;
    private ArrayAdapter<String> sourceAdapter;
    /**
     * Backing list of the source spinner: getUserCreditBalance puts the balance row at index 0 and
     * each successful card fetch appends a card row, and navigateBack maps position 0 to BALANCE
     * and any other position to CUSTOMER.
     */
    final ArrayList<String> paymentAccounts = new ArrayList<>();
    private boolean hasCreditBanance;
    /**
     * Raw value from the balance lookup, kept before getBalanceConvertion; it stays null until
     * that lookup succeeds and is 0 if the lookup returned null.
     */
    private Integer creditBalance;
    private String postId;
    /**
     * Request code that onActivityResult compares against to recognise the card scanner's result.
     */
    private int CARD_SCAN_REQUEST_CODE = 43;

    /**
     * In goal mode a null listener means a tap only records the row; in amount mode navigateBack
     * sends nothing without it.
     */
    public void setOnDonationClicked(OnDonationClicked onDonationClicked) {
        this.onDonationClicked = onDonationClicked;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog title and applies the transparent dialog style before the dialog is
        // built.
        setStyle(STYLE_NO_TITLE, R.style.TransparentDialogStyle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_donation_picker_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears both source flags each time the view is built, so a recreated view starts with no
        // known payment source.
        hasBankAccount = hasDebitCard = false;
        mDonateButton = view.findViewById(R.id.btn_donate);
        Button cancel = view.findViewById(R.id.fragment_donation_picker_dialog_cancel);
        TextView title = view.findViewById(R.id.fragment_donation_picker_dialog_title);
        donationListView = view.findViewById(R.id.fragment_donation_picker_dialog_lv);
        addCardButton = view.findViewById(R.id.fragment_donation_picker_dialog_btn_add_card);
        followersDisclaimer = view.findViewById(R.id.followers_disclaimer);
        addCardButton.setOnClickListener(this);
        Spinner pickSource = view.findViewById(R.id.fragment_donation_picker_dialog_spn);
        sourceSpinner = view.findViewById(R.id.fragment_donation_picker_dialog_spn_source);
        activity = getActivity();
        adapter = new DonationArrayAdapter(activity);

        if (getArguments() != null) {
            donationType = getArguments().getInt(TYPE);
        }

        // With no mode the sheet dismisses at once and returns before the cancel button is wired.
        if (donationType == 0) {
            dismiss();
            return;
        } else if (donationType == DONATION_GOAL) {
            title.setText(R.string.select_donation_goal);
            donationListView.setVisibility(View.VISIBLE);
            donationListView.setAdapter(adapter);
            donationListView.setOnItemClickListener(this);
            addCardButton.setVisibility(View.GONE);
            mDonateButton.setVisibility(View.GONE);
            followersDisclaimer.setVisibility(View.VISIBLE);
            ArrayList<DonationAmount> donations = new ArrayList<>();
            // Goal presets are 1, 10 and 100.
            donations.add(new DonationAmount(1));
            donations.add(new DonationAmount(10));
            donations.add(new DonationAmount(100));
            adapter.addAll(donations);
        } else if (donationType == DONATION_AMOUNT) {
            title.setText(R.string.select_donation_amount);
            donationListView.setVisibility(View.VISIBLE);
            donationListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            donationListView.setAdapter(adapter);
            donationListView.setOnItemClickListener(this);
            mDonateButton.setOnClickListener(this);
            mDonateButton.setEnabled(false);
            doesUserHaveCard();
            doesUserHaveBankAcount();
            sourceSpinner.setVisibility(View.VISIBLE);
            // The spinner shows paymentAccounts itself, so any add or set on that list followed by
            // notifyDataSetChanged changes the visible rows.
            sourceAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.row_donation_tv_amount, paymentAccounts);
            sourceSpinner.setAdapter(sourceAdapter);
            getUserCreditBalance();

            ArrayList<DonationAmount> donations = new ArrayList<>();
            donations.add(new DonationAmount(1));
            donations.add(new DonationAmount(10));
            donations.add(new DonationAmount(100));
            // Amount presets extend the goal list with 1000 and 10000.
            donations.add(new DonationAmount(1000));
            donations.add(new DonationAmount(10000));
            adapter.addAll(donations);
        } else {
            dismiss();
        }
        cancel.setOnClickListener(this);
    }

    /**
     * Adds the plain balance row before checking for a user, so the spinner has a first row mapped
     * to BALANCE even when no user is signed in; a successful lookup relabels that row in place.
     */
    private void getUserCreditBalance() {
        paymentAccounts.add("Credit Balance");
        sourceAdapter.notifyDataSetChanged();
        if (home_activity.cUser == null)
            return;

        BankInfo.getCreditAvailableBalance(home_activity.cUser.getId(),
                new onSucFail<Integer, Exception>() {
                    @Override
                    public void Success(Integer result) {
                        // A null balance is treated as zero before conversion and display.
                        if (result == null) result = 0;
                        // Swaps the placeholder for a labelled balance in place, so the balance
                        // stays the first row whichever lookup answers first.
                        paymentAccounts.set(0, "Credit Balance: "
                                + Math.round(BankInfo.getBalanceConvertion(result).intValue()));
                        sourceAdapter.notifyDataSetChanged();
                        // A balance alone does not enable donating: refreshDonateButton still
                        // returns early unless a card or bank account is known.
                        hasCreditBanance = true;
                        creditBalance = result;
                        refreshDonateButton();
                    }

                    // On failure the row keeps its unlabelled text and creditBalance stays null.
                    @Override
                    public void Failure(Exception e) {
                    }
                });
    }

    /**
     * Checks only whether a card exists: true goes on to fetch the card details, false shows the
     * add-card button so the user can scan one, and a failure changes nothing in the view.
     */
    private void doesUserHaveCard() {
        if (home_activity.cUser == null)
            return;

        Purchase.doesUserHaveCard(home_activity.cUser.getId(), new onSucFail<Boolean, Exception>() {
            @Override
            public void Success(Boolean result) {
                if (result) {
                    setCardDetails();
                } else {
                    addCardButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void Failure(Exception e) {
            }
        });
    }


    /**
     * Same pattern as doesUserHaveCard for bank accounts, but a false answer changes nothing on
     * screen.
     */
    private void doesUserHaveBankAcount() {

        if (home_activity.cUser == null)
            return;

        BankInfo.doesUserHaveBankAccount(home_activity.cUser.getId(),
                new onSucFail<Boolean, Exception>() {
                    @Override
                    public void Success(Boolean result) {
                        if (result) {
                            setBankDetails();
                        }
                    }

                    @Override
                    public void Failure(Exception e) {

                    }
                });
    }

    private void setBankDetails() {
        if (home_activity.cUser == null)
            return;

        // Success marks the bank account as known and refreshes the button; no spinner row is
        // added for it, so the account only counts toward enabling donating.
        BankInfo.getUserBankInfo(home_activity.cUser.getId(),
                new onSucFail<BankInfo.BankAccountInfo, Exception>() {
                    @Override
                    public void Success(BankInfo.BankAccountInfo result) {
                        hasBankAccount = true;
                        sourceAdapter.notifyDataSetChanged();
                        refreshDonateButton();
                    }

                    @Override
                    public void Failure(Exception e) {
                        hasBankAccount = false;
                    }
                });

    }

    private void setCardDetails() {
        if (home_activity.cUser == null)
            return;

        // Each successful fetch appends one row built from the card's last four digits through the
        // redacted-card string resource, then re-evaluates the buttons.
        Purchase.getUserCardInfo(home_activity.cUser.getId(), new onSucFail<Card, Exception>() {
            @Override
            public void Success(Card result) {
                hasDebitCard = true;
                String info = getResources().getString(R.string.readacted_card_number,
                        result.getLast4());
                paymentAccounts.add(info);
                sourceAdapter.notifyDataSetChanged();
                refreshDonateButton();
            }

            @Override
            public void Failure(Exception e) {
                hasDebitCard = false;
            }
        });
    }


    /**
     * Enables donating only when a card or bank account is known and a row is chosen; with neither
     * source known it returns before touching either button, leaving them as they were. Example: a
     * card known and the 10 row tapped hides add-card and enables donate.
     */
    private void refreshDonateButton() {

        if (!hasDebitCard && !hasBankAccount) {
            return;
        }

        // With only a bank account known the add-card button stays visible so a card can still be
        // added.
        addCardButton.setVisibility(hasDebitCard ? View.GONE : View.VISIBLE);

        if (donationListView != null && donationAmount != null) {
            mDonateButton.setEnabled(true);
        } else {
            mDonateButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_donation_picker_dialog_cancel:
                dismiss();
                break;
            case R.id.fragment_donation_picker_dialog_btn_add_card:
                // Opens the card scanner requiring expiry and CVV but not a postal code, with its
                // logo and action bar icon turned off; the result returns through onActivityResult
                // under CARD_SCAN_REQUEST_CODE.
                Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
                scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_USE_PAYPAL_ACTIONBAR_ICON, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
                startActivityForResult(scanIntent, CARD_SCAN_REQUEST_CODE);
                break;
            case R.id.btn_donate:
                navigateBack(donationAmount);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and results without data or without a scan extra, such as a
        // cancelled scan, are ignored.
        if (requestCode == CARD_SCAN_REQUEST_CODE && data != null &&
                data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            String resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

            // The card type is passed on only so the success toast can name the card.
            saveCard(scanResult.cardNumber, scanResult.expiryMonth, scanResult.expiryYear,
                    scanResult.cvv, scanResult.getCardType());

            if (scanResult.isExpiryValid()) {
                resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" +
                        scanResult.expiryYear + "\n";
            }

            if (scanResult.cvv != null) {
                resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
            }

            if (scanResult.postalCode != null) {
                resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
            }
        }
    }

    /**
     * Builds a Stripe Card from the scanned fields and attaches it to the current user, so
     * home_activity.cUser must be non-null here; the add-card button animates from loading to a
     * green tick or a red mark.
     */
    private void saveCard(String cardNumber, int expiryMonth, int expiryYear, String CVC,
                          CardType cardType) {
        Card card = new Card(cardNumber, expiryMonth, expiryYear, CVC);
        addCardButton.startAnimation();
        Purchase.setCardToUser(getContext(),
                home_activity.cUser.getId(), card, new onSucFail<Card, Exception>() {
            @Override
            public void Success(Card result) {
                Bitmap bm = drawableToBitmap(getResources().getDrawable(R.drawable.ic_success));
                addCardButton.doneLoadingAnimation(Color.GREEN, bm);

                // Waits 700 ms so the tick stays visible before the button reverts and the toast
                // names the card type.
                new Handler().postDelayed(() -> {
                    addCardButton.revertAnimation();
                    Toast.makeText(getContext(), getString(R.string.card_added,
                            cardType.name), Toast.LENGTH_SHORT).show();
                }, 700);
                // Repeats the card lookup so the new card row reaches the spinner and
                // refreshDonateButton can hide the add-card button.
                doesUserHaveCard();
            }

            @Override
            public void Failure(Exception e) {
                Bitmap bm = drawableToBitmap(getResources().getDrawable(R.drawable.ic_cancel_black_24dp));
                addCardButton.doneLoadingAnimation(Color.RED, bm);

                // Failure waits 1000 ms before reverting and showing the error text.
                new Handler().postDelayed(() -> {
                    addCardButton.revertAnimation();
                    Toast.makeText(getContext(), getString(R.string.card_error) + ": "
                            + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }, 1000);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Records the tapped row; a null item stops here, amount mode only re-evaluates the donate
        // button, and goal mode reports the amount to the listener and closes the sheet at once.
        donationAmount = adapter.getItem(i);
        if (donationAmount == null) return;
        if (donationType == DONATION_AMOUNT) {
            refreshDonateButton();
        } else if (onDonationClicked != null) {
            onDonationClicked.onClick(donationAmount);
            dismiss();
        }
    }

    /**
     * Sends the donation for postId with the amount in hundredths, so the 10 row becomes 1000, and
     * the source taken from the spinner position.
     */
    private void navigateBack(DonationAmount donationAmount) {
        Log.e(getClass().getSimpleName(), "navigateBack: " + donationAmount.getFormattedAmount());
        if (onDonationClicked != null) {
            // Position 0 is the balance row; any card row below it sends CUSTOMER.
            String source = sourceSpinner.getSelectedItemPosition() == 0 ? "BALANCE" : "CUSTOMER";

            mDonateButton.startAnimation();
            // Stops back presses, outside taps and swipes from closing the sheet while the donation
            // request is running; the sheet closes itself in either callback.
            setCancelable(false);

            // Uses postId from setPostId and the signed-in user's id.
            Donation.donateToPost(postId, home_activity.cUser.getId(),
                    Math.round(donationAmount.getAmount() * 100),
                    source, new onSucFail<String, Exception>() {
                        @Override
                        public void Success(String result) {
                            Bitmap bm = drawableToBitmap(getResources().getDrawable(R.drawable.ic_success));
                            mDonateButton.doneLoadingAnimation(Color.GREEN, bm);

                            // Success waits 700 ms and failure 1000 ms so the result icon is
                            // visible before the sheet closes.
                            new Handler().postDelayed(() -> {
                                Toast.makeText(getContext(), "Successful donation", Toast.LENGTH_LONG).show();
                                dismiss();
                            }, 700);
                        }

                        @Override
                        public void Failure(Exception e) {
                            Bitmap bm = drawableToBitmap(getResources().getDrawable(R.drawable.ic_cancel_black_24dp));
                            mDonateButton.doneLoadingAnimation(Color.RED, bm);

                            new Handler().postDelayed(() -> {
                                dismiss();
                                Toast.makeText(getContext(), "Unable to donate to post: "
                                        + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }, 1000);
                        }
                    });
        }
    }

    /**
     * A BitmapDrawable's bitmap is returned directly; any other drawable is drawn at its intrinsic
     * size onto a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // A drawable without an intrinsic size, such as a plain colour, reports -1 here and
        // createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas, otherwise the drawable draws at its old bounds and may
        // miss the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    // Sets the usual flag and toggles outside-touch cancelling and swipe-to-hide of the bottom sheet
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // Needs the dialog to exist already, since it looks up the bottom-sheet decor views
        // touch_outside and design_bottom_sheet inside its window.
        Dialog dialog = getDialog();
        View touchOutsideView = dialog.getWindow().getDecorView()
                .findViewById(R.id.touch_outside);
        View bottomSheetInternal = dialog.getWindow().getDecorView()
                .findViewById(R.id.design_bottom_sheet);
        if (cancelable) {
            // Restores outside-tap dismissal, cancelling only if the dialog is still showing.
            touchOutsideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            });
            BottomSheetBehavior.from(bottomSheetInternal).setHideable(true);
        } else {
            // Clearing the listener makes outside taps do nothing, and an unhideable sheet cannot
            // be swiped away.
            touchOutsideView.setOnClickListener(null);
            BottomSheetBehavior.from(bottomSheetInternal).setHideable(false);
        }
    }

    /**
     * Must be called before the donate button is used, because navigateBack sends this id.
     */
    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }
}

package com.zenvozo.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvozo.android.R;
import com.zenvozo.android.fragment.WithdrawFragment;
import com.zenvozo.android.models.user.BankInfo;
import com.zenvozo.android.util.onSucFail;

import java.text.DecimalFormat;

/**
 * Lets the user pick a withdrawal amount, shows the fee, and opens a confirmation dialog before
 * the transfer.
 */
public class TransferActivity extends AppCompatActivity{
    public static final String TAG = "Transfer Activity";
    public static final String WITHDRAW_TYPE = "WITHDRAW_TYPE";
    public static final String DESTINATION_ACCOUNT_ID = "DESTINATION_ACCOUNT_ID";

    // bank info containers
    private RelativeLayout mWithdrawalContainer;
    private RelativeLayout mSuccessContainer;
    private RelativeLayout mFailContainer;

    // withdraw fragment
    private WithdrawFragment withdrawFragment;

    // destination account.
    private String destinationAcount;

    // view elements
    private TextView mWithdrawalFee;
    private ImageView mPaymentIcon;
    private TextView mCardPreview;
    private AppCompatButton mWithdraw;
    private EditText mWithdrawAmount;
    private TextView mBalanceAmount;
    private TextView mDollar;

    // maximum withdrawal amount
    private int mAccountBalance;

    /**
     * mAccountType must be sent as "account_type"; it is compared with equals below, so a missing
     * extra throws.
     */
    private String mAccountType;
    private String mAccountNum;
    private String mFee;
    private String mYouGet;
    private String withdrawType;

    // actual transfer fee is set here
    private double mFeeActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content of the page
        setContentView(R.layout.activity_transfer);

        // get a new fragment instance
        withdrawFragment = WithdrawFragment.newInstance();

        // Get links to view elements
        mWithdrawalFee = findViewById(R.id.tv_withdraw_fee);
        mPaymentIcon = findViewById(R.id.iv_payment_icon);
        mCardPreview = findViewById(R.id.tv_card_preview);
        mDollar = findViewById(R.id.tv_dollar);
        mWithdraw = findViewById(R.id.btn_withdraw);
        mWithdrawAmount = findViewById(R.id.et_withdraw_amount);
        mBalanceAmount = findViewById(R.id.tv_balance_amount);
        mWithdrawalContainer = findViewById(R.id.rl_withdraw_container);
        mSuccessContainer = findViewById(R.id.rl_success_container);
        mFailContainer = findViewById(R.id.rl_failure_container);

        // initialize current balance
        mAccountBalance = 0;

        // Get list of data passed to activity.
        Intent intent = getIntent();

        // Get data passed to view
        mAccountType = intent.getStringExtra("account_type");
        mAccountNum = intent.getStringExtra("account_num");
        mFee = intent.getStringExtra("fee");
        destinationAcount = intent.getStringExtra(DESTINATION_ACCOUNT_ID);
        // The destination account and withdraw type are only passed on to the confirmation dialog.
        withdrawType = intent.getStringExtra(WITHDRAW_TYPE);

        // fee before x% is added
        mFeeActual = intent.getDoubleExtra("fee_actual",0.00);

        // set withdrawal card information.
        mCardPreview.setText(mAccountType + " " + mAccountNum);
        // set the card icon
        if(mAccountType.equals("Bank")){
            mPaymentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_bank_account_green));
        }
        if(mAccountType.equals("Debit")){
            mPaymentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_card_green));
        }
        // set the fee for the transfer
        mWithdrawalFee.setText(mFee);

        // fetch the available balance if the user is logged in
        if(home_activity.cUser != null){
            // The balance arrives asynchronously, so until it does mAccountBalance stays 0 and no
            // amount passes the range check; an amount typed before then is checked again when it
            // arrives.
            BankInfo.getCreditAvailableBalance(home_activity.cUser.getId(), new onSucFail<Integer, Exception>() {
                @Override
                public void Success(Integer balance) {
                    // set the maximum amount to withdraw.
                    mAccountBalance = balance;
                    //update info
                    mBalanceAmount.setText(getString(R.string.balance_amount, BankInfo.getBalanceConvertion(balance)));
                    // only allow good inputs to pass.
                    if(mWithdrawAmount.getText().toString() != null && !mWithdrawAmount.getText().toString().isEmpty()) {
                        // Setting the same text runs the watcher below, which applies the range
                        // rule and the fee to the amount typed before the balance arrived.
                        mWithdrawAmount.setText(mWithdrawAmount.getText());
                        mWithdrawAmount.setSelection(mWithdrawAmount.length());
                    } else {
                        mWithdraw.setEnabled(false);
                    }
                }

                @Override
                public void Failure(Exception e) {
                    Toast.makeText(TransferActivity.this.getApplicationContext(),"Unable to retrieve credit balance try again later",Toast.LENGTH_LONG).show();
                    Log.d(TAG,"Unable to get credit balance",e);

                }
            }); // end balance listener
        }// end if user is logged in.

        /**
         * Detect changes in the input field.
         */

        mWithdrawAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if(mWithdrawAmount.getText().toString() != null && !mWithdrawAmount.getText().toString().isEmpty()) {
                    // amount must be between 300 and a tenth of the balance
                    if(Integer.parseInt(mWithdrawAmount.getText().toString()) <= (mAccountBalance / 10) && Integer.parseInt(mWithdrawAmount.getText().toString()) >= 300) {
                        mWithdraw.setEnabled(true);
                        mDollar.setTextColor(getResources().getColor(R.color.dark_grey));
                        mWithdrawAmount.setTextColor(getResources().getColor(R.color.dark_grey));

                        // Calculate fee, do not use formater.
                        // 3% of the amount's dollar value (credits / 10), added to the fixed fee in dollars.
                        double partial = Double.parseDouble(mWithdrawAmount.getText().toString()) / 10 * .03;
                        // mFee keeps the raw number so withdrawFunds can parse it with
                        // Double.valueOf.
                        mFee = String.valueOf(mFeeActual + partial);
                        mWithdrawalFee.setText(formatCurrency(partial + mFeeActual));

                    } else {
                        // Disable button since the amount is out of range.
                        mWithdraw.setEnabled(false);
                        mDollar.setTextColor(Color.RED);
                        // An out-of-range amount shows a zero fee, but mFee keeps the last valid
                        // value.
                        mWithdrawalFee.setText(formatCurrency(0.00));
                        mWithdrawAmount.setTextColor(Color.RED);

                    }
                } else {
                    mWithdraw.setEnabled(false);
                    mDollar.setTextColor(getResources().getColor(R.color.dark_grey));
                    mWithdrawAmount.setTextColor(getResources().getColor(R.color.dark_grey));
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    } // end on create

    public void goBack(View v){
        super.onBackPressed();
    }

    /**
     * Bring up a dialog to show the selected option withdrawl
     * with final confirmation to show what the user will get.
     */
    public void withdrawFunds(View v){
        // set information
        Bundle args = new Bundle();
        args.putString("account_type",mAccountType);
        args.putString("account_number",mAccountNum);
        // verfiy those destination parameters.
        args.putString(DESTINATION_ACCOUNT_ID,destinationAcount);
        args.putString(WITHDRAW_TYPE,withdrawType);


        // Set the fee amount.
        args.putString("fee",formatCurrency(Double.valueOf(mFee)));
        // Set you will get amount.
        args.putString("you_get",formatYouGet((Double.valueOf(mWithdrawAmount.getText().toString())/10) - Double.valueOf(mFee)));
        args.putString("transfer_amount",mWithdrawAmount.getText().toString());
        // The dialog receives new arguments on each tap, and the same fragment instance is shown
        // again every time.
        withdrawFragment.setArguments(args);
        // show the dialog
        withdrawFragment.show(getSupportFragmentManager(),"dialog_select_funding");
    }

    /**
     * Hides the form and dialog and shows only the failure panel; showSuccess does the same with
     * the success panel.
     */
    public void showFail(){
        mWithdraw.setVisibility(View.GONE);
        withdrawFragment.dismiss();

        mWithdrawAmount.setVisibility(View.GONE);
        mWithdrawalContainer.setVisibility(View.GONE);
        mSuccessContainer.setVisibility(View.GONE);
        mFailContainer.setVisibility(View.VISIBLE);
    }

    public void showSuccess(){
        mWithdraw.setVisibility(View.GONE);
        withdrawFragment.dismiss();
        mWithdrawAmount.setVisibility(View.GONE);
        mWithdrawalContainer.setVisibility(View.GONE);
        mSuccessContainer.setVisibility(View.VISIBLE);
        mFailContainer.setVisibility(View.GONE);
    }

    /**
     * PUBLIC STATIC HELPER for formatting Payment Processing fee to standard US amounts.
     * TODO: Write Unit tests to verify this method works.
     * TODO: Maybe move this into a helper class to break off chaos.
     * @param fee
     * @return String formated standard fee structure
     */
    public static String formatCurrency(double fee){
        DecimalFormat formatter;
        // add 'Fee' to the format as the Fee to all UI
        if(fee <= 99999.00){
            // For example, 1234.5 formats as "$1,234.50 Fee", and zero still shows as "$0.00".
            formatter = new DecimalFormat("$###,###,##0.00 Fee");
        } else  {
            // Above 99999 the pattern has no forced leading zero, so the integer part comes only
            // from its digits.
            formatter = new DecimalFormat("$#,##,##,###.00 Fee");
        }
        // format the value and return it
        return formatter.format(fee);
    }

    /**
     * Helper function to format the you will get amount,
     * display it as the finalized value to transfer to bank
     */
    public static String formatYouGet(double fee){
        DecimalFormat formatter;
        if(fee <= 99999.00){
            formatter = new DecimalFormat("$###,###,##0.00");
        } else  {
            formatter = new DecimalFormat("$#,##,##,###.00");
        }
        // format the value and return it
        return formatter.format(fee);
    }
}

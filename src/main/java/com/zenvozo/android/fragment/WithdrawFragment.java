/*
 * A bottom-sheet confirmation for a withdrawal. It reads the account type, number, fee, received
 * amount and transfer amount from its arguments and shows them. On confirm it shows a progress
 * dialog that cannot be cancelled and, half a second later, asks BankInfo to withdraw; the result
 * goes to the hosting TransferActivity through showSuccess or showFail. The destination id and
 * payout type come in under TransferActivity's keys.
 */
package com.zenvozo.android.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.TransferActivity;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.models.user.BankInfo;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;

import java.text.DecimalFormat;

public class WithdrawFragment extends BottomSheetDialogFragment {

    public static final String TAG = "Withdraw Fragment";
    private TextView mAccountTitle,mAccountNumberTV, mFeeTV,mYouGet, mWithdrawAmountTV;
    private String mAccountType;
    private String mAccountNumber;
    private String mFee;
    private Double mWithdrawAmount;
    private String destinationAcount;
    private String withdrawType;

    public WithdrawFragment() {
    }

    public static WithdrawFragment newInstance() {
        return new WithdrawFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_confirm_trasnfer, container);

        mAccountTitle = contentView.findViewById(R.id.tv_account_type);
        mAccountNumberTV = contentView.findViewById(R.id.tv_account_number);
        mFeeTV = contentView.findViewById(R.id.tv_fee);
        mYouGet = contentView.findViewById(R.id.tv_get);
        mWithdrawAmountTV = contentView.findViewById(R.id.tv_withdraw_amount);

        //get values from pending withdraw
        String account_type = getArguments().getString("account_type");
        destinationAcount = getArguments().getString(TransferActivity.DESTINATION_ACCOUNT_ID);
        withdrawType = getArguments().getString(TransferActivity.WITHDRAW_TYPE);
        mAccountTitle.setText(account_type);

        String account_number = getArguments().getString("account_number");
        mAccountNumberTV.setText(account_number);

        String fee = getArguments().getString("fee");
        mFeeTV.setText(fee);

        String you_get = getArguments().getString("you_get");
        mYouGet.setText(you_get);

        String tansfer_amount = getArguments().getString("transfer_amount");
        mWithdrawAmountTV.setText(tansfer_amount);
        // transfer_amount must parse as a double; a null or non-numeric value throws before the
        // confirm button is wired.
        mWithdrawAmount = Double.valueOf(tansfer_amount);
        AppCompatButton mConfirmBtn = contentView.findViewById(R.id.btn_confirm);
        mConfirmBtn.setOnClickListener(v -> confirmWithdrawClicked());
        return contentView;
    }

    private void confirmWithdrawClicked() {
        ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.Theme_AppCompat_DayNight_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Transferring...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The Handler belongs to the current thread's looper, so BankInfo.withdraw is called 500
        // ms later on that thread.
        new Handler().postDelayed(
                () -> BankInfo.withdraw(home_activity.cUser.getId(), (int) Math.round(mWithdrawAmount * 10),
                        BankInfo.PayoutType.valueOf(withdrawType), destinationAcount, new onSucFail<String, Exception>() {
                            // Both callbacks cast the activity to TransferActivity, so this
                            // fragment must be shown inside one.
                            @Override
                            public void Failure(Exception excepcion) {
                                //show fail
                                ((TransferActivity) getActivity()).showFail();
                                Log.d(TAG, "Unable to withdraw", excepcion);
                                progressDialog.dismiss();
                            }

                            @Override
                            public void Success(String result) {
                                //show success
                                ((TransferActivity) getActivity()).showSuccess();
                                progressDialog.dismiss();
                            }
                        })
                , 500);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (home_activity.cUser != null) {
            User user = home_activity.cUser;
        }

    }
    /**
     * The dollar sign and " Fee" are literal parts of the pattern. Up to 99999.00 it uses the
     * first pattern, so 1234.5 gives "$1,234.50 Fee"; larger amounts, and NaN, take the second
     * pattern, whose last grouping interval is three, so 123456.7 gives "$123,456.70 Fee".
     */
    public static String formatCurrency(double amount) {
        String pattern = "$###,###,##0.00 Fee";
        if (!(amount <= 99999.00))
            pattern = "$#,##,##,###.00 Fee";
        DecimalFormat formatter = new DecimalFormat(pattern);
        return formatter.format(amount);
    }
}

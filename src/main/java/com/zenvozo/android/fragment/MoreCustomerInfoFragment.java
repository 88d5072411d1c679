/*
 * Bottom sheet that collects the identity and address details the current user's account
 * verification still needs. When its view is created it asks BankInfo which fields are needed,
 * reveals only those rows, flips on from the flipper's first child and only then wires the submit
 * button. Submitting fetches the stored info, merges it with the typed values and saves the merged
 * record, keeping the sheet locked open until a result arrives and then dismissing it. Callbacks
 * that show a toast check isAdded first, because the sheet may be gone when they return.
 */
package com.zenvozo.android.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zenvozo.android.R;
import com.zenvozo.android.activity.StripePrivacyPolicyActivity;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.models.user.BankInfo;
import com.zenvozo.android.util.DeviceInfo;
import com.zenvozo.android.util.onSucFail;
import com.zenvozo.android.views.MyEditTextDatePicker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.List;

public class MoreCustomerInfoFragment extends BottomSheetDialogFragment {
    // the fragment initialization parameters
    private static final String ARG_DISABLED_REASON = "param1";
    private static final String ARG_DUE_BY = "param2";
    /**
     * Filled from the arguments in onCreate; they stay null when no arguments were supplied.
     */
    private String mDisabledReason;
    private String mDueBy;
    /**
     * Inputs whose rows showHideFields reveals; in subitInfo their text replaces the stored value
     * only when it is not empty.
     */
    private AutoCompleteTextView firstName, lastName, last4ssn, fullssn, addressLn1, city,phoneNumber,zipCode,state;
    private MyEditTextDatePicker myEditTextDatePicker;
    private AppCompatButton submitButton;
    private ViewFlipper viewFlipper;

    public MoreCustomerInfoFragment() {
        // Required empty public constructor
    }

    public static MoreCustomerInfoFragment newInstance(String disabledReason, String dueBy) {
        MoreCustomerInfoFragment fragment = new MoreCustomerInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DISABLED_REASON, disabledReason);
        args.putString(ARG_DUE_BY, dueBy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDisabledReason = getArguments().getString(ARG_DISABLED_REASON);
            mDueBy = getArguments().getString(ARG_DUE_BY);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_customer_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewFlipper = view.findViewById(R.id.view_flipper);
        firstName= view.findViewById(R.id.input_firstname);
        lastName= view.findViewById(R.id.input_lastname);
        last4ssn = view.findViewById(R.id.input_last4ssn);
        fullssn = view.findViewById(R.id.input_fullssn);
        addressLn1 = view.findViewById(R.id.input_address_ln1);
        city = view.findViewById(R.id.input_city);
        phoneNumber = view.findViewById(R.id.input_phone_number);
        state = view.findViewById(R.id.input_state);
        zipCode = view.findViewById(R.id.input_zip_code);
        // Date of birth comes from a picker wrapped around input_dob; its calendar is read when
        // the form is submitted.
        myEditTextDatePicker = new MyEditTextDatePicker(getActivity(),((EditText)view.findViewById(R.id.input_dob)));
        submitButton = view.findViewById(R.id.btn_submit_info);
        // Uses the static current user on home_activity, so that user must be set before this
        // sheet opens.
        BankInfo.getAccountVerification(home_activity.cUser.getId(), new onSucFail<BankInfo.StripeVerfication, Exception>() {
            @Override
            public void Failure(Exception e) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Unable to verify account", Toast.LENGTH_LONG).show();
            }

            @Override
            public void Success(BankInfo.StripeVerfication verfication) {
                // Rows are revealed before the flip, and the submit listener is attached only
                // here, so the form cannot be sent before the verification data has arrived.
                showHideFields(verfication.getNamesOfFeildsNeeded());
                viewFlipper.showNext();
                submitButton.setOnClickListener(view1-> subitInfo(view1));
            }
        });

    }

    /**
     * Shows the flipper's first child again and makes the sheet non-cancelable while two calls run
     * in sequence: fetch the stored info, then save the merged record. Each failure and the final
     * success dismiss the sheet, which ends the lock.
     */
    private void subitInfo(View v) {
        viewFlipper.setDisplayedChild(0);
        setCancelable(false);
        BankInfo.getUserStripeInfo(home_activity.cUser.getId(), new onSucFail<BankInfo, Exception>() {
            @Override
            public void Failure(Exception e) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Unable to add info: "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                dismiss();

            }

            @Override
            public void Success(BankInfo previousBankInfo) {
                BankInfo bankInfo = new BankInfo();
                // An empty field keeps the stored value and anything typed replaces it. Example:
                // leaving the city empty keeps the stored city, while typing one overrides it.
                bankInfo.setLastName(lastName.getText().toString().equals("")?previousBankInfo.getLastName(): lastName.getText().toString());
                bankInfo.setFirstName(firstName.getText().toString().equals("")?previousBankInfo.getFirstName(): firstName.getText().toString());
                // The opposite rule applies here: a stored date of birth wins, and the picker's
                // date is used only when none is stored. The terms date likewise falls back to the
                // current time.
                bankInfo.setDob(previousBankInfo.getDob() == null?myEditTextDatePicker.getCalendar().getTime(): previousBankInfo.getDob());
                bankInfo.setTosDate(previousBankInfo.getTosDate() == null?new Date(): previousBankInfo.getTosDate());
                // Type is always set to individual, whatever was stored before.
                bankInfo.setType("individual");

                bankInfo.setCity(city.getText().toString().equals("")?previousBankInfo.getCity(): city.getText().toString());
                bankInfo.setState(state.getText().toString().equals("")?previousBankInfo.getState(): state.getText().toString());
                bankInfo.setAddress(addressLn1.getText().toString().equals("")?previousBankInfo.getAddress(): addressLn1.getText().toString());
                bankInfo.setPostalCode(zipCode.getText().toString().equals("")?previousBankInfo.getPostalCode(): zipCode.getText().toString());
                bankInfo.setSsnL4(last4ssn.getText().toString().equals("")?previousBankInfo.getSsnL4(): last4ssn.getText().toString());
                bankInfo.setPersonalIdNumber(fullssn.getText().toString().equals("")?previousBankInfo.getPersonalIdNumber(): fullssn.getText().toString());
                bankInfo.setPhoneNumber(phoneNumber.getText().toString().equals("")?previousBankInfo.getPhoneNumber(): phoneNumber.getText().toString());

                // A stored IP is kept, and the device's address is read only when none is stored.
                bankInfo.setIp(previousBankInfo.getIp() == null? DeviceInfo.getIPAddress(true): previousBankInfo.getIp());

                // Second call, made only after the stored record has arrived, so the merge above
                // is complete.
                BankInfo.addBankInfo(home_activity.cUser.getId(), bankInfo, new onSucFail<String, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        if (!isAdded()) return;
                        Toast.makeText(getContext(), "Unable to add info: "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        dismiss();

                    }

                    @Override
                    public void Success(String s) {
                        if (!isAdded()) return;
                        Toast.makeText(getContext(), "Saved for processing", Toast.LENGTH_LONG).show();
                        dismiss();
                    }
                });
            }
        });
    }

    /**
     * Changes the visibility of the grandparent of the given view, so each input must sit exactly
     * two levels inside the row container that should appear or disappear.
     */
    public void setRowVisibility(View v, int vis){
        ((View)v.getParent().getParent()).setVisibility(vis);
    }

    /**
     * Only makes rows visible: names that match no branch are ignored, and rows not named keep the
     * visibility the layout gave them. Date of birth matches by prefix, so any legal_entity.dob
     * sub-field reveals the single picker row; every other field needs an exact name.
     */
    private void showHideFields(List<String> namesOfFeildsNeeded) {
        for (String s: namesOfFeildsNeeded){
            if (s.startsWith("legal_entity.dob")){
                setRowVisibility(myEditTextDatePicker.get_editText(), View.VISIBLE);
            }
            if (s.equals("legal_entity.first_name")){
                setRowVisibility(firstName, View.VISIBLE);
            }
            if (s.equals("legal_entity.last_name")){
                setRowVisibility(lastName, View.VISIBLE);
            }
            if (s.equals("legal_entity.address.city")){
                setRowVisibility(city, View.VISIBLE);
            }
            if (s.equals("legal_entity.address.line1")){
                setRowVisibility(addressLn1, View.VISIBLE);
            }
            if (s.equals("legal_entity.address.postal_code")){
                setRowVisibility(zipCode, View.VISIBLE);
            }
            if (s.equals("legal_entity.address.state")){
                setRowVisibility(state, View.VISIBLE);
            }
            if (s.equals("legal_entity.ssn_last_4")){
                setRowVisibility(last4ssn, View.VISIBLE);
            }
            if (s.equals("legal_entity.personal_id_number")){
                setRowVisibility(fullssn, View.VISIBLE);
            }
            if (s.equals("legal_entity.phone_number")){
                setRowVisibility(phoneNumber, View.VISIBLE);
            }
        }
    }

    /**
     * Opens the privacy policy screen using the clicked view's context.
     */
    public void gotoStripePrivacyPolicy(View v) {
        startActivity(new Intent(v.getContext(), StripePrivacyPolicyActivity.class));
    }

    /**
     * Sets the usual flag, so a back press can't close the sheet either, and works on the sheet's
     * own views. Clearing the outside-tap listener and turning off hideable stops dismissal by
     * tapping outside or dragging down. getDialog() must be non-null, so call only while the
     * dialog exists.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        final Dialog dialog = getDialog();

        // touch_outside and design_bottom_sheet are the design library's ids for the backdrop and
        // the sheet container inside the dialog window.
        View touchOutsideView = dialog.getWindow().getDecorView().findViewById(R.id.touch_outside);
        View bottomSheetView = dialog.getWindow().getDecorView().findViewById(R.id.design_bottom_sheet);

        if(cancelable) {
            touchOutsideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels only while the dialog is still showing, so a tap during closing does
                    // nothing.
                    if(dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            });

            BottomSheetBehavior.from(bottomSheetView).setHideable(true);

        } else {
            touchOutsideView.setOnClickListener(null);
            BottomSheetBehavior.from(bottomSheetView).setHideable(false);
        }
    }


        /**
         * Source-only annotation with no members; it carries nothing at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Visibility {}
}

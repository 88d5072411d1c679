package com.zenvozo.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvozo.android.R;
import com.zenvozo.android.models.user.BankInfo;
import com.zenvozo.android.util.onSucFail;
import com.stripe.android.model.BankAccount;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Collects bank details, checks them locally, and then sends them as the user's default bank
 * account.
 */
public class AddBankAccountActivity extends AppCompatActivity
{
  /**
   * The debug tag
   */
  private final static String TAG = "Add BankAccountActivity";

  /**
   * The format to use when displaying a date on this page
   */
  private static final String DATE_FORMAT = "yyyy/MM/dd";

  /**
   * The values from the bank info form
   */
  private String accountNumber, routingNumber, country, currcncy;

  private ArrayList<String> errors;
  private boolean valid;
  /**
   * The format to use when displaying date
   */
  private SimpleDateFormat simpleDateFormat;
  private Spinner countrySpinner, currencySpinner;
  private EditText accountNumberEditText, routingNumberEditText;
  /**
   * The add button
   */
  private Button buttonAdd;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_bank_account);

    simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

    // initialize the spinner
    countrySpinner = findViewById(R.id.spn_country);
    ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(AddBankAccountActivity.this, R.layout.basic_text, getBaseContext().getResources().getStringArray(R.array.countries));
    countrySpinner.setAdapter(countryAdapter);

    currencySpinner = findViewById(R.id.spn_currency);
    ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(AddBankAccountActivity.this, R.layout.basic_text, getBaseContext().getResources().getStringArray(R.array.currencies));
    currencySpinner.setAdapter(currencyAdapter);

    buttonAdd = findViewById(R.id.btn_add);

    routingNumberEditText = findViewById(R.id.input_routing);
    accountNumberEditText = findViewById(R.id.input_account);

    //creat array list for errors in the table.
    errors = new ArrayList<>();

    //set on click for the add button
    buttonAdd.setOnClickListener(this::addBankInfo);
  }

  /**
   * Checks if the country spinner is valid. This is complete if a country is selected
   *
   * @return True if the country spinner is valid, false otherwise.
   */
  private boolean isCountryValid()
  {
    // Position 0 is a prompt entry, so only positions 1 and up count as a selection.
    return countrySpinner.getSelectedItemPosition() >= 1 ? true : false; //the first entry is not a country
  }

  /**
   * Checks if the currency spinner is valid. This is complete if a currency is selected
   *
   * @return True if the currency spinner is valid, false otherwise.
   */
  private boolean isCurrencyValid()
  {
    // Same rule as the country spinner: position 0 is the prompt.
    return currencySpinner.getSelectedItemPosition() >= 1 ? true : false; //the first entry is not a currency
  }

  /**
   * Checks if the routing number is valid. This is complete if it fits the following rules that applies to United States:
   * This must be exactly 9 digits and passes the check sum
   *
   * @return True if the routing number is valid, false otherwise.
   */
  private boolean isRoutingNumberValid()
  {
    //is the routing number empty?
    if (routingNumber == null)
    {
      return false; //routing number is empty
    }
    //is the routing number the right length?
    if (routingNumber.length() != 9)
    {
      // US routing numbers are exactly 9 digits, and the checksum below reads indexes 0 to 8.
      return false; //routing number isn't the correct length of 9
    }

    /*
     * check if identifier is a valid ABA routing number
     */

    ArrayList<Integer> digits = new ArrayList<>(routingNumber.length() - 1);

    for (int i = 0; i < routingNumber.length(); i++)
    {
      // Integer.parseInt throws NumberFormatException on a non-digit, and nothing here catches it,
      // so a letter in the field ends the click handler with an exception.
      digits.add(Integer.parseInt(routingNumber.substring(i, i + 1)));
    }

    // check the digits

    int sum = 0;

    // The first eight digits are weighted 7,3,9,7,3,9,7,3. For 011000015:
    // 7*(0+0+0)+3*(1+0+1)+9*(1+0)=15, 15%10=5, which equals the last digit.
    sum =
            7 * (digits.get(0) + digits.get(3) + digits.get(6))
                    + 3 * (digits.get(1) + digits.get(4) + digits.get(7))
                    + 9 * (digits.get(2) + digits.get(5));

    sum = sum % 10;

    // The 9th digit has to equal the weighted sum mod 10 of the first eight.
    return digits.get(8) == sum; //the sum must match the last digit of the routing number
  }

  /**
   * Checks if the account number is valid. This is complete if it is not empty
   *
   * @return True if the account number is valid, false otherwise.
   */
  private boolean isAccountNumberValid()
  {
    //is the account number empty?
    if (accountNumber == null)
    {
      return false; //account number is empty
    }
    //is the account number the right length?
    return accountNumber.length() > 0; //acount number must be at least one digit
  }

  /**
   * Ensures that the data entered in the associated fields is valid.
   */
  private boolean validate()
  {
    //clear the errors;
    errors.clear();

    // validate routing number
    if (!isRoutingNumberValid())
    {
      //we should focus on routing number input
      routingNumberEditText.requestFocus();
      //mark it as mis written
      routingNumberEditText.setError("Routing number is not valid");
      // Every check runs, so all the errors are gathered at once, and the field checked last that
      // fails keeps the focus.
      errors.add("Routing number is not valid");
    }

    // validate account number
    if (!isAccountNumberValid())
    {
      //we should focus on account number input
      accountNumberEditText.requestFocus();
      //mark it as mis written
      accountNumberEditText.setError("Account number is not valid");
      errors.add("Account number is not valid");
    }

    // validate the country spinner
    if (!isCountryValid())
    {
      //we should focus on country spinner
      countrySpinner.requestFocus();
      //there is nothing for mark it so just add it to the error list
      errors.add("Must Select a country");
    }

    // validate the currency spinner
    if (!isCurrencyValid())
    {
      //we should focus on currency spinner
      currencySpinner.requestFocus();
      //there is nothing for mark it so just add it to the error list
      errors.add("Must Select a currency");
    }

    // Only the error list decides validity; the valid field is never set.
    return errors.isEmpty(); //return true if there is no errors
  }

  /**
   * Used to calculate the age based on someones birth date
   *
   * @param dateOfBirth The person's birth date.
   * @return The age in years for the date of birth.
   */
  private Integer getAge(Calendar dateOfBirth)
  {
    Calendar today = Calendar.getInstance();

    // This counts whole years and subtracts one when this year's birthday is still ahead.
    // Comparing DAY_OF_YEAR can be off by a day around leap years.
    int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

    if (today.get(Calendar.DAY_OF_YEAR) < dateOfBirth.get(Calendar.DAY_OF_YEAR))
      age--;
    return age;
  }

  /**
   * On add button click add bank info to bank_info table
   *
   * @param view returned from click event
   */
  private void addBankInfo(View view)
  {
    // getText().toString() never returns null, so an empty field shows up as "" and not as null.
    accountNumber = accountNumberEditText.getText().toString();
    routingNumber = routingNumberEditText.getText().toString();

    //get the selected country
    country = getResources().getStringArray(R.array.countries_code)[countrySpinner.getSelectedItemPosition()];

    // The currency is the spinner's display text itself, unlike country, which is mapped to a
    // code.
    currcncy = currencySpinner.getSelectedItem().toString();

    if (!validate())
    {
      return;
    }

    // create bank info
    BankAccount bankAccount = new BankAccount(accountNumber, country, currcncy, routingNumber);

    //progress dialog
    final ProgressDialog progressDialog = new ProgressDialog(AddBankAccountActivity.this, R.style.Theme_AppCompat_DayNight_Dialog); //to match this activity
    // The dialog is dismissed in both callbacks, so it cannot be left on screen whichever way the
    // call ends.
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage("Saving Info");
    progressDialog.show();

    // set the bank info to the user
    BankInfo.setAddDefaultBank(this, home_activity.cUser.getId(), bankAccount, new onSucFail<BankInfo.BankAccountInfo, Exception>()
    {
      @Override
      public void Failure(Exception ex)
      {
        //Display an error message here.
        Toast.makeText(getApplicationContext(), "Unable to set bank info: " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

        Log.e(TAG, "Unable to set bank info", ex);

        progressDialog.dismiss();
      }

      @Override
      public void Success(BankInfo.BankAccountInfo value)
      {
        progressDialog.dismiss();

        Toast.makeText(getApplicationContext(), "Successfully Added bank info", Toast.LENGTH_SHORT).show();
        //go back
        finish();
      }
    });
  }

  /**
   * Called on click of go back button.
   * This will finally end this activity.
   *
   * @param view The view (button) that is used to go back
   */
  public void back(View view)
  {
    //back
    finish();
  }

  /**
   * Called on click of stripe privacy policy button.
   * This will take the user to the stripe privacy policy activity.
   *
   * @param view The view (button) that is used to go to stripe privacy policy activity
   */
  public void gotoStripePrivacyPolicy(View view)
  {
    startActivity(new Intent(view.getContext(), StripePrivacyPolicyActivity.class));
  }
}

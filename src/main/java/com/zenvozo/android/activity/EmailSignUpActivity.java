/*
 * Runs the first step of email sign-up: it validates the email, password and confirmation, and
 * checks whether the email is already registered. Losing focus on the email field runs a check
 * that enables or disables the next button. Pressing next validates the form, waits three seconds
 * on a shared Handler, then checks the email again. If the email is free, it starts SignupActivity
 * with the email and password. When that screen returns RESULT_OK, this one passes its data up and
 * finishes. Cancelling the dialog or destroying the activity clears the Handler's pending work.
 */
package com.zenvozo.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvozo.android.R;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;

public class EmailSignUpActivity extends AppCompatActivity {

    /**
     * Public request code that marks SignupActivity's result in onActivityResult.
     */
    public static final int REQUEST_USER_DETAILS = 13;
    private static final String TAG = "Email signup";
    /**
     * Created while the activity is constructed on the main thread, so the delayed check runs on
     * the UI thread, where the dialog and views can be touched.
     */
    private final Handler checkHandler = new Handler();
    private EditText _confirmPassword;
    EditText _emailInput, _passwordInput;
    Button _nextButton;
    TextView _linkSignIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_email);

        this._nextButton = findViewById(R.id.btn_next);
        this._emailInput = findViewById(R.id.input_email);
        this._passwordInput = findViewById(R.id.input_password);
        this._confirmPassword = findViewById(R.id.input_password_confirm);
        this._linkSignIn = findViewById(R.id.link_sign);

        _linkSignIn.setOnClickListener(v -> finish());
        // Runs on every focus loss with whatever text is present, even if it is empty or
        // malformed. An EMAIL match disables next. NOT_FOUND and any other type re-enable it. A
        // failure shows only the exception message and leaves the button as it was.
        _emailInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                User.checkUserExists(((EditText) v).getText().toString(), new onSucFail<User.loginType, Exception>() {
                    @Override
                    public void Failure(Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void Success(User.loginType loginType) {

                        switch (loginType) {
                            case EMAIL:
                                ((EditText) v).setError("User with this email already exists");
                                Log.d(TAG, "User already exists");
                                Toast.makeText(getApplicationContext(), "User with this email already exists", Toast.LENGTH_SHORT).show();
                                EmailSignUpActivity.this._nextButton.setEnabled(false);
                                break;
                            case NOT_FOUND:
                            default:
                                ((EditText) v).setError(null);
                                Log.d(TAG, "User doesn't exist");
                                EmailSignUpActivity.this._nextButton.setEnabled(true);
                                break;
                        }
                    }
                });
            }

        });

        // The email and password are captured at click time, so edits made during the three-second
        // wait are not sent on.
        this._nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String password = _passwordInput.getText().toString();
                final String email = _emailInput.getText().toString();
                if (!isValid()) {
                    return;
                }
                final ProgressDialog progressDialog = new ProgressDialog(EmailSignUpActivity.this,
                        R.style.Theme_AppCompat_DayNight_Dialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.verifying));
                // Cancelling the dialog with back drops the pending check.
                progressDialog.setOnCancelListener(dialog -> checkHandler.removeCallbacksAndMessages(null));
                progressDialog.show();

                // After a 3000 ms delay, the email is checked again on the captured value. The
                // next button therefore goes ahead only if this check finds the email free,
                // whatever the focus check decided earlier.
                checkHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        User.checkUserExists(email, new onSucFail<User.loginType, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Please try entering email again", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void Success(User.loginType loginType) {
                                progressDialog.dismiss();
                                // Only NOT_FOUND continues. Every other login type, not just
                                // EMAIL, is treated as an existing user.
                                if (loginType.equals(User.loginType.NOT_FOUND)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("email", email);
                                    bundle.putString("password", password);
                                    Intent intent = new Intent();
                                    // The email and password travel to SignupActivity as extras
                                    // under the keys "email" and "password".
                                    intent.setClass(getBaseContext(), SignupActivity.class);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, REQUEST_USER_DETAILS);
                                } else {
                                    Log.d(TAG, "User already exists");
                                    Toast.makeText(getApplicationContext(), "User with this email already exists", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }, 3000);
            }
        });
    }

    /**
     * Checks each field on its own, so several errors can show together, and focus ends on the
     * last failing one. For example, a password of "12345" fails the 6-character minimum, and
     * "123456" against "123457" fails the match.
     */
    private boolean isValid() {
        final String password = _passwordInput.getText().toString();
        String email = _emailInput.getText().toString();
        final String confirmPassword = _confirmPassword.getText().toString();
        boolean isValid = true;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.isEmpty()) {
            _emailInput.setError("Please Enter valid email");
            _emailInput.requestFocus();
            isValid = false;
        }

        if (password.length() < 6) {
            _passwordInput.setError("Password must be at least 6 charters long");
            _passwordInput.requestFocus();
            isValid = false;
        }
        if (!password.equals(confirmPassword)) {
            _confirmPassword.setError("Passwords do not match");
            _confirmPassword.requestFocus();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Only an OK result for REQUEST_USER_DETAILS closes this screen and passes the data up. A
     * cancelled details screen leaves the user here to edit the fields again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_USER_DETAILS) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A check still waiting would open the details screen or dismiss the dialog of a closed
        // screen.
        checkHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

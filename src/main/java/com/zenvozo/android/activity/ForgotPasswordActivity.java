/*
 * Sends a password reset email for the typed address through Firebase Auth. The screen closes when
 * the request succeeds and stays open with the error shown when it fails.
 */
package com.zenvozo.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.zenvozo.android.R;

/**
 * Asks for the account's email and has Firebase Auth send a password reset link to it. The screen
 * closes once the email has gone out; on failure it stays open so the address can be corrected.
 */
public class ForgotPasswordActivity extends AppCompatActivity {
    private static final String TAG = "ForgotPasswordActivity";

    private EditText _emailText;
    private Button _sendButton;
    private ProgressBar _progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        _emailText = findViewById(R.id.input_reset_email);
        _sendButton = findViewById(R.id.btn_send_reset);
        _progress = findViewById(R.id.pb_send_reset);

        // The keyboard's Send action and IME_NULL, which is what a hardware Enter key reports,
        // both go through the button's click, so typed and tapped submits take the same path.
        _emailText.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_NULL) {
                _sendButton.performClick();
                return true;
            }
            return false;
        });
        _sendButton.setOnClickListener(view -> sendResetEmail());
    }

    private void sendResetEmail() {
        // Surrounding spaces are trimmed, so input made only of spaces counts as empty and is
        // rejected before any request is made.
        String email = _emailText.getText().toString().trim();
        if (email.isEmpty()) {
            _emailText.setError("Please enter your email");
            return;
        }
        // Removes an error left by an earlier empty or failed attempt.
        _emailText.setError(null);

        // The button stays disabled while the request runs, so one tap sends one email.
        _sendButton.setEnabled(false);
        _progress.setVisibility(View.VISIBLE);
        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnCompleteListener(this, task -> {
                    _progress.setVisibility(View.GONE);
                    if (task.isSuccessful()) {
                        Toast.makeText(getApplicationContext(),
                                "Password reset email sent to " + email, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        _sendButton.setEnabled(true);
                        Exception e = task.getException();
                        Log.d(TAG, "Unable to send password reset email", e);
                        // Falls back to a fixed message when the task gives no exception or the
                        // exception has no message.
                        String message = e != null && e.getMessage() != null
                                ? e.getMessage() : "Unable to send password reset email";
                        _emailText.setError(message);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
    }
}

/*
 * Entry screen offering a choice between logging in and creating an account, each started for a
 * result. A current-user listener is registered before the layout is set. It closes the screen as
 * soon as a non-null user is reported, so a signed-in user does not stay here.
 */
package com.zenvozo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.zenvozo.android.R;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;

public class LoginChooserActivity extends AppCompatActivity {
    /**
     * Request codes used when starting LoginActivity and EmailSignUpActivity.
     */
    private static final int REQUEST_LOGIN = 92;
    private static final int REQUEST_SIGNUP = 54;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User.currentUserListener(new onSucFail<User, Exception>() {
            @Override
            public void Success(User currentUser) {
                if (currentUser != null){
                    finish();
                }
            }

            @Override
            public void Failure(Exception e) {

            }
        });

        setContentView(R.layout.activity_login_chooser);

        Button mLogin = findViewById(R.id.btn_login);
        Button mCreateAccount = findViewById(R.id.btn_create_account);


        mLogin.setOnClickListener((View view)->{
            loginClicked(view);
        });


        mCreateAccount.setOnClickListener((View view)->{
            createAccoutClicked(view);
        });
    }


    private void loginClicked(View view)  {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    private void createAccoutClicked(View view) {
        Intent intent = new Intent(getApplicationContext(), EmailSignUpActivity.class);
        startActivityForResult(intent, REQUEST_SIGNUP);
    }


    /**
     * Back moves the whole task behind other apps instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }



    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }


}

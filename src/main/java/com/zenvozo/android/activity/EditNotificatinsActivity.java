/*
 * Shows the notification settings layout and closes the screen when its cancel view is tapped.
 */
package com.zenvozo.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.zenvozo.android.R;

/**
 * This class is used to edit the notification settings.
 */
public class EditNotificatinsActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The layout must be set first, or the findViewById lookups below would return null.
    setContentView(R.layout.activity_edit_notifications);

    TextView cancelTextView = findViewById(R.id.btn_cancel);

    // Tapping cancel finishes this activity.
    cancelTextView.setOnClickListener((view -> finish()));

    TextView saveTextView = findViewById(R.id.btn_save);
  }
}

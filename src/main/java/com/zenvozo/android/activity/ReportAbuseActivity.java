/*
 * Collects a title and comments for a report about one piece of content and uploads it with the
 * current user's id. The content id and type come from the launching intent's extras under the
 * PARAM_ keys, and Report.getContentTypeFromString converts the type string. Success closes the
 * screen; failure shows a toast and keeps the input so the user can submit again.
 */
package com.zenvozo.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvozo.android.R;
import com.zenvozo.android.models.report.Report;
import com.zenvozo.android.util.onSucFail;

public class ReportAbuseActivity extends AppCompatActivity {
    public static final String TAG = "Report abuse Activity";
    public static final String PARAM_REPORT_CONTENT_ID = "param_report_content_id";
    public static final String PARAM_REPORT_CONTENT_TYPE = "param_report_content_TYPE";
    private String contentId;
    private String contentType;
    private EditText mTitle;
    private EditText mComments;
    private Button mSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_abuse);

        Bundle bundle = this.getIntent().getExtras();
        // finish() only schedules closing, so without extras the rest of onCreate still runs and
        // contentId and contentType stay null.
        if (bundle != null) {
            contentId = bundle.getString(PARAM_REPORT_CONTENT_ID);
            contentType = bundle.getString(PARAM_REPORT_CONTENT_TYPE);
        } else {
            Toast.makeText(this, "Need to select item to report", Toast.LENGTH_LONG).show();
            finish();
        }


        mTitle = findViewById(R.id.et_title);
        mComments = findViewById(R.id.et_comments);
        mSubmit = findViewById(R.id.btn_submit);
        mSubmit.setOnClickListener(
                view -> {
                    String title = mTitle.getText().toString();
                    String comments = mComments.getText().toString();
                    // Reads home_activity.cUser's id at the moment Submit is pressed, so that
                    // shared user must be set by then.
                    Report.uploadReport(new Report(title, home_activity.cUser.getId(), comments, contentId, Report.getContentTypeFromString(contentType)), new onSucFail<String, Exception>() {
                        @Override
                        public void Failure(Exception e) {
                            Log.e(TAG, "Unable to report Item", e);
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_reporting), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void Success(String item) {
                            Toast.makeText(getApplicationContext(), "Submitted Report", Toast.LENGTH_SHORT).show();
                            ReportAbuseActivity.this.finish();
                        }
                    });
                });

    }

    /**
     * Leaves without sending a report and without setting a result.
     */
    public void cancel(View view) {
        finish();
    }
}

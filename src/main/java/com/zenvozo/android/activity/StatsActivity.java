/*
 * Shows a donation progress ring and a back button under the activity's toolbar. On first creation
 * it requests the post named by the "post_id" extra through Post.getPost, and shows a short
 * "error" toast when there are no extras or the request fails. The ring's values are fixed in
 * onCreate rather than taken from the post.
 */
package com.zenvozo.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.Direction;
import at.grabner.circleprogress.TextMode;

import com.zenvozo.android.R;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.util.onSucFail;

public class StatsActivity extends AppCompatActivity {

    private CircleProgressView donationProgress;


    private ImageView backButton; // back button to go back


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // display information
        setContentView(R.layout.activity_stats);

        //get toolbar from activity
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // savedInstanceState is null only on a fresh start, so a recreation such as a rotation
        // neither requests the post again nor repeats the toasts.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            if (extras == null) {
                //display message stating process was not completed
                Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
            } else {
                Post.getPost(extras.getString("post_id"), new onSucFail<Post, Exception>() {
                    @Override
                    public void Success(Post post) {
                    }

                    @Override
                    public void Failure(Exception e) {
                        // post could not be loaded
                        Toast.makeText(StatsActivity.this, "error", Toast.LENGTH_SHORT).show();

                    }
                });
            }
        }

        donationProgress = findViewById(R.id.cp_donations);

        donationProgress.setMaxValue(500f);
        // With a maximum of 500, a value of 485 animates the bar to 97% of the ring.
        donationProgress.setValueAnimated(485f);
        donationProgress.setDirection(Direction.CCW);
        donationProgress.setBarColor(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorPrimary));
        donationProgress.setRimColor(getResources().getColor(R.color.grey));
        donationProgress.setInnerContourColor(getResources().getColor(R.color.white));
        donationProgress.setOuterContourColor(getResources().getColor(R.color.white));
        // TEXT mode draws the text that is set instead of the value, and the empty string leaves
        // the centre of the ring blank.
        donationProgress.setTextMode(TextMode.TEXT);
        donationProgress.setText("");



        backButton = findViewById(R.id.btn_back);
        // Inside the lambda, super refers to the activity's superclass, so this runs the standard
        // back handling.
        backButton.setOnClickListener(v -> super.onBackPressed());


    }
}

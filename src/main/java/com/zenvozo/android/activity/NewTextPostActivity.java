/*
 * Lets the user compose a text post, preview it, toggle a blur on the preview, pick a donation
 * goal and upload the post. Each change to the content field copies the text into the preview and
 * refreshes a countdown from 140. The blur toggle flips a shared flag and sets or clears a mask
 * filter on the preview's paint. The donation picker stores the chosen DonationAmount as the
 * button's tag, and uploadPost reads it back from there, so that tag is the only link between
 * picking and posting. Uploading shows a progress dialog, waits 500 ms, saves the content as a
 * JSON file attachment and passes everything to Post.uploadPost, whose callback dismisses the
 * dialog and, on success, finishes with RESULT_OK.
 */
package com.zenvozo.android.activity;

import android.app.ProgressDialog;
import android.graphics.BlurMaskFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.zenvozo.android.R;
import com.zenvozo.android.fragment.DonationPickerDialogFragment;
import com.zenvozo.android.models.post.DonationAmount;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.util.FileUtil;
import com.zenvozo.android.util.onSucFail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewTextPostActivity extends AppCompatActivity {
    public static final String TAG = "New Text Post Activity";
    /**
     * True while the preview is sharp, so the next toggle applies the blur; it starts true because
     * no mask filter is set when the screen opens.
     */
    private boolean blurImage = true;
    private TextView mPostPostPreview;
    private TextView mBlurPrompt;
    private TextView mPostCounter;
    private Button donationButton;
    private AutoCompleteTextView post_content;
    private AutoCompleteTextView post_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_text_post);
        mPostPostPreview = findViewById(R.id.tv_post_preview);
        post_content = findViewById(R.id.act_input_post);
        post_title = findViewById(R.id.act_input_title);
        TextView post = findViewById(R.id.btn_post);
        post.setOnClickListener(
                view -> uploadPost());
        mBlurPrompt = findViewById(R.id.textView2);
        mPostCounter = findViewById(R.id.tv_post_counter);
        donationButton = findViewById(R.id.spn_donation_amount);
        TextView cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(
                view -> finish());
        // Every edit copies the whole content into the preview and recomputes the counter; the
        // before and after hooks do nothing.
        post_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mPostPostPreview.setText(charSequence);
                updateCounter();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Tapping the selector alternates the preview between blurred and sharp through
        // toggleTextBlur.
        findViewById(R.id.display_image_selector).setOnClickListener(
                view -> toggleTextBlur(mPostPostPreview));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing here makes the counter correct even when no text change has fired, for
        // example on first display, where an empty field shows 140.
        updateCounter();
    }

    private void updateCounter() {
        String postPrev = post_content.getText().toString();
        // Remaining characters out of 140, computed from the current field text; it goes negative
        // for longer text, so 150 characters show -10.
        int left = 140 - postPrev.length();
        mPostCounter.setText(String.valueOf(left));
    }

    private void uploadPost() {
        // The type sent is always TEXT with PERCENTAGE blur, whatever the preview toggle currently
        // shows.
        final PostType postType = new PostType(PostType.PostContentType.TEXT, PostType.PostBlurType.PERCENTAGE);
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.Theme_AppCompat_DayNight_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.uploading));
        progressDialog.show();


        // A Handler created here posts to the current thread's looper, so the upload work below
        // runs on the UI thread half a second after the dialog appears.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        Integer donation_cents = null;
                        // Reads the amount stored by setDonationButton; with nothing picked the
                        // tag is null, donation_cents stays null and is passed to the upload as
                        // null.
                        DonationAmount donationAmount = (DonationAmount) NewTextPostActivity.this.donationButton.getTag();
                        if (donationAmount != null) {
                            // Goals are stored in units, 10 to a credit, as donations are: 5 becomes 50.
                            donation_cents = donationAmount.getAmount() * 10;
                        }
                        // The content is also written to a file as a JSON object under "text"; if
                        // saving returns null, the post goes out with an empty attachment list
                        // instead of failing.
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("text", post_content.getText().toString());
                        File saved = FileUtil.saveToFile(NewTextPostActivity.this, jsonObject);
                        List<Uri> mAttachments = new ArrayList<>();
                        if (saved != null) {
                            mAttachments.add(Uri.fromFile(saved));
                        }

                        Post.uploadPost(getApplicationContext(),
                                post_title.getText().toString(),
                                post_content.getText().toString(),
                                donation_cents,
                                postType,
                                mAttachments,
                                new onSucFail<String, Exception>() {
                                    // Both callbacks dismiss the dialog; on failure the activity
                                    // stays open with its input intact, so the user can press post
                                    // again.
                                    @Override
                                    public void Failure(Exception e) {
                                        Log.d(TAG, "Unable to upload Post", e.getCause());


                                        progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), "Unable to post please try again", Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void Success(String item) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), "Posted", Toast.LENGTH_LONG).show();
                                        // RESULT_OK tells the caller a post was made; leaving
                                        // through cancel calls finish() alone and keeps the
                                        // default cancelled result.
                                        NewTextPostActivity.this.setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                    }
                }, 500);


    }

    /**
     * The first call blurs the preview and switches the prompt to the unblur text; the next call
     * clears the mask filter and restores the blur prompt, and calls keep alternating.
     */
    private void toggleTextBlur(TextView mPostPostTextPreview) {
        if (blurImage) {
            mBlurPrompt.setText(R.string.unblur_text_prompt);
            blurImage = false;
            applyBlurMaskFilter(mPostPostTextPreview, BlurMaskFilter.Blur.NORMAL);
        } else {
            mBlurPrompt.setText(R.string.blur_text_prompt);
            mPostPostTextPreview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mPostPostTextPreview.getPaint().setMaskFilter(null);
            blurImage = true;

        }
    }

    protected void applyBlurMaskFilter(TextView tv, BlurMaskFilter.Blur style) {
        // The radius scales with text size, so 48 px text gets a 12 px blur; the software layer is
        // set because mask filters are not drawn on hardware-accelerated layers.
        float radius = tv.getTextSize() / 4;
        BlurMaskFilter filter = new BlurMaskFilter(radius, style);
        tv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tv.getPaint().setMaskFilter(filter);
    }


    /**
     * Opens the donation picker, with its type set to DONATION_GOAL in its arguments. A chosen amount is
     * written to the button's label and tag.
     */
    public void openDonationPicker(View view) {
        DonationPickerDialogFragment newFragment = new DonationPickerDialogFragment();

        // The picker reports the chosen amount through this callback; the arguments are set before
        // show so the dialog opens as a goal picker.
        newFragment.setOnDonationClicked(
                amount -> {
                    Log.e(getClass().getSimpleName(), "onItemClick: " + amount.getAmount());
                    setDonationButton(amount);
                });
        Bundle bundle = new Bundle();
        bundle.putInt(DonationPickerDialogFragment.TYPE, DonationPickerDialogFragment.DONATION_GOAL);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), newFragment.getClass().getSimpleName());
    }

    /**
     * The tag holds the DonationAmount object itself, which uploadPost casts back, so a tag of any
     * other type here would break that cast.
     */
    private void setDonationButton(DonationAmount amount) {
        donationButton.setText(amount.getFormattedAmount());
        donationButton.setTag(amount);
    }


}

package com.zenvozo.android.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvozo.android.R;
import com.zenvozo.android.fragment.AudioRecordFragment;
import com.zenvozo.android.fragment.DonationPickerDialogFragment;
import com.zenvozo.android.fragment.GoalNumberSelectorFragment;
import com.zenvozo.android.models.post.DonationAmount;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.List;

/**
 * Last step of a photo, video or audio post: title, tags and optional like and donation goals,
 * then the upload. Started by NewPostChooserActivity for a result; RESULT_OK means the post was
 * made.
 */
public class PostSubmitOptionsActivity extends AppCompatActivity {
    public static final String TAG = "Post Submit Options";

    /**
     * Extras set by NewPostChooserActivity: the file URIs as strings, the MIME type of the first
     * file and the number of files.
     */
    public static final String EXTRA_POST_FILE_URL = "postFileUrl";
    public static final String EXTRA_POST_TYPE = "postType";
    public static final String EXTRA_NUMBER_OF_POST_ITEMS = "numberOfPostItems";

    private final List<Uri> mFiles = new ArrayList<>();
    private String mMimeType;
    private int mNumberOfItems;

    private EditText mTitleInput;
    private EditText mTagsInput;
    private Button mLikeGoalButton;
    private Button mDonationGoalButton;
    private TextView mPostButton;

    /**
     * Null until picked; the upload then gets null and the post has no such goal.
     */
    private Integer mLikeGoal;
    private DonationAmount mDonationGoal;
    private boolean mUploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_submit_options);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each string is parsed back into a Uri. A missing list leaves mFiles empty, which
            // disables Post below.
            ArrayList<String> files = extras.getStringArrayList(EXTRA_POST_FILE_URL);
            if (files != null) {
                for (String file : files) {
                    mFiles.add(Uri.parse(file));
                }
            }
            mMimeType = extras.getString(EXTRA_POST_TYPE);
            // Without the count extra, the number of parsed files is used, e.g. 3 URIs give 3.
            mNumberOfItems = extras.getInt(EXTRA_NUMBER_OF_POST_ITEMS, mFiles.size());
        }

        mTitleInput = findViewById(R.id.et_post_title);
        mTagsInput = findViewById(R.id.et_post_tags);
        mLikeGoalButton = findViewById(R.id.btn_like_goal);
        mDonationGoalButton = findViewById(R.id.btn_donation_goal);
        mPostButton = findViewById(R.id.btn_post);
        TextView cancel = findViewById(R.id.btn_cancel);

        cancel.setOnClickListener(view -> finish());
        mPostButton.setOnClickListener(view -> uploadPost());
        mLikeGoalButton.setOnClickListener(view -> openLikeGoalPicker());
        mDonationGoalButton.setOnClickListener(view -> openDonationPicker());

        showPreview(findViewById(R.id.iv_post_preview));

        // With no files the post can never be sent, so Post is turned off at once rather than
        // failing on tap.
        if (mFiles.isEmpty()) {
            mPostButton.setEnabled(false);
            Toast.makeText(this, "Nothing was chosen to post", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first file for photos and videos; the cover image (or the audio icon) for audio.
     */
    private void showPreview(ImageView preview) {
        PostType.PostContentType type = getContentType();
        if (type == PostType.PostContentType.AUDIO) {
            // The cover is a static field set by the audio tab. With no cover picked, the generic
            // audio drawable is shown.
            if (AudioRecordFragment.imagePath != null) {
                Glide.with(this).load(AudioRecordFragment.imagePath).into(preview);
            } else {
                Glide.with(this).load(R.drawable.audio).into(preview);
            }
        } else if (!mFiles.isEmpty()) {
            Glide.with(this).load(mFiles.get(0)).into(preview);
        }
    }

    /**
     * From the MIME type of the first file; no type counts as an image, as in the library.
     */
    private PostType.PostContentType getContentType() {
        // Only the prefix is checked, e.g. "video/mp4" gives VIDEO and "audio/aac" gives AUDIO.
        // Null or any other type gives IMAGE.
        if (mMimeType != null && mMimeType.startsWith("video")) {
            return PostType.PostContentType.VIDEO;
        } else if (mMimeType != null && mMimeType.startsWith("audio")) {
            return PostType.PostContentType.AUDIO;
        }
        return PostType.PostContentType.IMAGE;
    }

    /**
     * The blur type tells how many items the post has; the feed marks TWO and THREE as multi
     * posts.
     */
    private PostType.PostBlurType getBlurType() {
        // Counts of 0 and 1 both give ONE, and anything from 3 up gives THREE, e.g. 5 items are
        // sent as THREE.
        if (mNumberOfItems >= 3) {
            return PostType.PostBlurType.THREE;
        } else if (mNumberOfItems == 2) {
            return PostType.PostBlurType.TWO;
        }
        return PostType.PostBlurType.ONE;
    }

    /**
     * Turns the tag input into "#tag" words, e.g. "music, #live  tour" gives
     * "#music #live #tour", the form Tag.extractTagsFromString reads.
     */
    private String getTagsContent() {
        StringBuilder content = new StringBuilder();
        // Splits on runs of spaces and commas. A leading separator yields an empty first word,
        // which the empty check skips.
        for (String word : mTagsInput.getText().toString().split("[\\s,]+")) {
            // Only leading #s are stripped, e.g. "##live" becomes "live"; a # inside a word is
            // kept. A lone "#" becomes empty and is dropped.
            String tag = word.replaceFirst("^#+", "");
            if (tag.isEmpty()) {
                continue;
            }
            if (content.length() > 0) {
                content.append(' ');
            }
            content.append('#').append(tag);
        }
        return content.toString();
    }

    private void openLikeGoalPicker() {
        GoalNumberSelectorFragment goalFragment =
                GoalNumberSelectorFragment.newInstance("Select a like goal", false);
        goalFragment.setmListener(amount -> {
            // A later pick replaces the earlier one. There is no way back to null except leaving
            // the screen.
            mLikeGoal = amount.getAmount();
            mLikeGoalButton.setText("Like goal: " + mLikeGoal);
        });
        goalFragment.show(getSupportFragmentManager(), goalFragment.getClass().getSimpleName());
    }

    /**
     * Same picker as the text post, in goal mode.
     */
    private void openDonationPicker() {
        DonationPickerDialogFragment newFragment = new DonationPickerDialogFragment();
        newFragment.setOnDonationClicked(amount -> {
            mDonationGoal = amount;
            mDonationGoalButton.setText("Donation goal: " + amount.getFormattedAmount());
        });
        Bundle bundle = new Bundle();
        bundle.putInt(DonationPickerDialogFragment.TYPE, DonationPickerDialogFragment.DONATION_GOAL);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), newFragment.getClass().getSimpleName());
    }

    private void uploadPost() {
        // Guards against a second tap while the dialog is up. The flag is cleared only on failure,
        // because success finishes the activity.
        if (mUploading) {
            return;
        }
        if (mFiles.isEmpty()) {
            Toast.makeText(this, "Nothing was chosen to post", Toast.LENGTH_LONG).show();
            return;
        }
        // The upload needs a signed-in user in home_activity.cUser. Without one nothing is started
        // and the button stays usable.
        if (home_activity.cUser == null) {
            Toast.makeText(this, "Please sign in to post", Toast.LENGTH_LONG).show();
            return;
        }
        mUploading = true;
        mPostButton.setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.Theme_AppCompat_DayNight_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.uploading));
        // The dialog cannot be dismissed, so the screen stays blocked until a callback below
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Units, 10 to a credit, as the text post sends them.
        Integer donationCents = mDonationGoal == null ? null : mDonationGoal.getAmount() * 10;
        // For example, a donation goal of 5 is sent as 50, and no goal is sent as null. The post
        // type combines the content type with the item-count blur type.
        PostType postType = new PostType(getContentType(), getBlurType());

        Post.uploadPost(getApplicationContext(),
                mTitleInput.getText().toString().trim(),
                getTagsContent(),
                mLikeGoal,
                donationCents,
                postType,
                new ArrayList<>(mFiles),
                new onSucFail<String, Exception>() {
                    /**
                     * The upload can still report success after a failure (a photo it could not
                     * shrink is sent as it is); once the user was told it failed, that is ignored.
                     */
                    private boolean failed;

                    @Override
                    public void Failure(Exception e) {
                        Log.d(TAG, "Unable to upload post", e);
                        // UI work is moved to the main thread whichever thread reports the
                        // failure.
                        runOnUiThread(() -> {
                            // Only the first failure is shown. Later reports from the same upload
                            // are dropped.
                            if (failed) {
                                return;
                            }
                            failed = true;
                            // The guard is released so that Post can be tapped again to retry.
                            mUploading = false;
                            progressDialog.dismiss();
                            mPostButton.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Unable to post please try again",
                                    Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void Success(String postId) {
                        runOnUiThread(() -> {
                            if (failed) {
                                return;
                            }
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Posted", Toast.LENGTH_LONG).show();
                            // RESULT_OK tells the chooser the post was made.
                            setResult(RESULT_OK);
                            finish();
                        });
                    }
                });
    }
}

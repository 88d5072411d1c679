/*
 * Lets the signed-in user edit their username, first name, last name, promo title, profile picture
 * and promo video. onCreate fills the fields from home_activity.cUser and wires the pickers. A
 * picked image URI and a picked video string are kept in fields until saveInfo runs, which
 * validates the input and checks whether the username is free. It then uploads whichever media
 * were picked, writes the text fields through setUserData and finishes. setVideo swaps the promo
 * placeholder for a video preview, and the result and permission callbacks feed the image picker.
 */
package com.zenvozo.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.firebase.storage.UploadTask;
import com.myhexaville.smartimagepicker.ImagePicker;
import com.zenvozo.android.R;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.onSucFail;
import com.zenvozo.android.views.MyVideoView;

import java.util.regex.Pattern;

public class EditProfileActivity extends AppCompatActivity {
    private static final String TAG = "Edit profile";
    private PorterShapeImageView profilePicture;
    private EditText usernameInput, inputFirstname, inputLastName, promoTitle;
    private View promoPicker;
    private MyVideoView videoView;
    /**
     * Content URI string of the video chosen through the gallery intent, or null until one is
     * picked. When set, saveInfo uploads the promo, and the remote promo loaded in onCreate no
     * longer replaces the local preview.
     */
    private String selectedVideoPath;
    /**
     * Set only by the image picker callback; a non-null value makes saveInfo upload a new profile
     * photo.
     */
    private Uri profileImageUri;
    /**
     * Lets onActivityResult tell the video pick apart from the results it passes to the image
     * picker.
     */
    private static final int PICK_VIDEO_REQUEST_CODE = 56;
    /**
     * Created only when a current user exists.
     */
    private ImagePicker imagePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        TextView closeActivity = findViewById(R.id.btn_cancel);
        promoPicker = findViewById(R.id.promo_placeholder);
        promoTitle = findViewById(R.id.promo_title);

        closeActivity.setOnClickListener(v -> finish());


        this.profilePicture = findViewById(R.id.profile_image);
        this.usernameInput = findViewById(R.id.input_username);
        this.inputFirstname = findViewById(R.id.input_firstname);
        this.inputLastName = findViewById(R.id.input_lastname);
        TextView saveData = findViewById(R.id.btn_save);


        // Every listener and every prefilled value depends on a current user. Without one, the
        // layout is shown but the fields stay empty and save and the pickers do nothing.
        if (home_activity.cUser != null) {

            User currentUser = home_activity.cUser;
            promoPicker.setClickable(true);
            // The listener is attached to the original placeholder view. The container that
            // setVideo puts in its place does not receive it.
            promoPicker.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("video/*");
                startActivityForResult(intent, PICK_VIDEO_REQUEST_CODE);
            });

            // The callback's parameter shadows the field of the same name, so the field is
            // assigned through EditProfileActivity.this. The callback only previews and stores the
            // image; nothing is uploaded until save.
            imagePicker = new ImagePicker(this,
                    null,
                    profileImageUri -> {
                        Glide.with(EditProfileActivity.this)
                                .load(profileImageUri)
                                .apply(new RequestOptions().centerInside().placeholder(R.drawable.default_profile_image))
                                .into(profilePicture);
                        EditProfileActivity.this.profileImageUri = profileImageUri;
                    });

            profilePicture.setOnClickListener(v -> imagePicker.choosePicture(true));
            saveData.setOnClickListener(v -> saveInfo(currentUser));

            // Using the stored picture hash as the Glide signature changes the cache key whenever
            // the hash changes. A replaced photo at the same storage reference is then fetched
            // again rather than served from cache.
            Glide.with(EditProfileActivity.this)
                    .load(currentUser.getProfileImageRefrence())
                    .signature(new ObjectKey(currentUser.getProfilePictureHash()))
                    .apply(new RequestOptions().centerInside().placeholder(R.drawable.default_profile_image))
                    .into(profilePicture);

            // Null profile values show as empty text. For first and last name, isValid then blocks
            // saving until the user types something, so a null name cannot be saved back as empty.
            if (currentUser.getUsername() != null) {
                usernameInput.setText(currentUser.getUsername());
            } else {
                usernameInput.setText("");
            }

            if (currentUser.getFirstName() != null) {
                inputFirstname.setText(currentUser.getFirstName());
            } else {
                inputFirstname.setText("");
            }

            if (currentUser.getLastName() != null) {
                inputLastName.setText(currentUser.getLastName());
            } else {
                inputLastName.setText("");
            }

            if (currentUser.getPromoTitle() != null) {
                promoTitle.setText(currentUser.getPromoTitle());
            } else {
                promoTitle.setText("");
            }

            MediaController mediaController = new MediaController(this);
            // The stored promo is resolved to a download URL asynchronously; setVideo then
            // replaces the placeholder, unless a video was picked locally before the URL arrived.
            currentUser.getProfileBannerRefrence().getDownloadUrl().addOnSuccessListener(uri -> {
                Log.d(TAG, "Uri is :" + uri);
                if (selectedVideoPath == null) {
                    setVideo(uri.toString());
                }
            });

        }


    }

    /**
     * Runs the whole save as a chain of callbacks, and the progress dialog is dismissed on every
     * path it ends on. The steps are: validate locally, check username availability, upload the
     * picked media, write the text fields, then finish the activity on success.
     */
    public void saveInfo(@NonNull User currentLogedInUser) {
        final ProgressDialog progressDialog = new ProgressDialog(this,
                R.style.Theme_AppCompat_DayNight_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.authenticating));
        progressDialog.show();
        // Validation runs after the dialog is shown, so invalid input makes the dialog flash and
        // close immediately.
        if (!isValid()) {
            progressDialog.dismiss();
            return;
        }


        // Any match on the typed username is reported as a login type. Only NOT_FOUND or the
        // user's own current name lets the save continue.
        User.checkUserExists(usernameInput.getText().toString(), new onSucFail<User.loginType, Exception>() {
            @Override
            public void Failure(Exception e) {
                progressDialog.dismiss();
            }

            @Override
            public void Success(User.loginType type) {
                // A match is only a conflict when it is not the user's own current username, so
                // keeping an unchanged name passes; a user without a username has no own name.
                if (type != User.loginType.NOT_FOUND &&
                        !usernameInput.getText().toString().equals(currentLogedInUser.getUsername())) {
                    Toast.makeText(getApplicationContext(), "Username Is already taken", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else {

                    // There are four branches for the picked media: both, video only, photo only,
                    // or neither. Each one ends in setUserData. When both are picked, the promo
                    // uploads first and the photo only after the promo succeeds. A failed photo
                    // upload therefore leaves the new promo stored while the text fields stay
                    // unsaved.
                    if (selectedVideoPath != null && profileImageUri != null) {
                        User.uploadProfilePromo(getApplicationContext(), currentLogedInUser.getId(), Uri.parse(selectedVideoPath), new onSucFail<UploadTask.TaskSnapshot, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                Toast.makeText(getApplicationContext(), "Error Uploading Promo Please try again", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }

                            @Override
                            public void Success(UploadTask.TaskSnapshot snapshot) {
                                User.uploadProfilePhoto(getApplicationContext(), currentLogedInUser.getId(), profileImageUri, new onSucFail<UploadTask.TaskSnapshot, Exception>() {
                                    @Override
                                    public void Failure(Exception e) {
                                        Toast.makeText(getApplicationContext(), "Error Uploading profile Picture Please try again", Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();
                                    }

                                    @Override
                                    public void Success(UploadTask.TaskSnapshot snapshot) {
                                        setUserData(currentLogedInUser, new onSucFail<String, Exception>() {
                                            @Override
                                            public void Failure(Exception e) {
                                                progressDialog.dismiss();
                                                Toast.makeText(getApplicationContext(), "Unable to save user", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void Success(String s) {
                                                progressDialog.dismiss();
                                                Toast.makeText(getApplicationContext(), "Saved Data", Toast.LENGTH_SHORT).show();
                                                finish();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } else if (selectedVideoPath != null) {
                        // Video only: the profile photo is left as it is.
                        User.uploadProfilePromo(getApplicationContext(), currentLogedInUser.getId(), Uri.parse(selectedVideoPath), new onSucFail<UploadTask.TaskSnapshot, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                Toast.makeText(getApplicationContext(), "Error Uploading Promo Please try again", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }

                            @Override
                            public void Success(UploadTask.TaskSnapshot snapshot) {

                                setUserData(currentLogedInUser, new onSucFail<String, Exception>() {
                                    @Override
                                    public void Failure(Exception e) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), "Unable to save user", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void Success(String s) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), "Saved Data", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }
                        });
                    } else if (profileImageUri != null) {

                        // Photo only: the promo video is left as it is.
                        User.uploadProfilePhoto(getApplicationContext(), currentLogedInUser.getId(), profileImageUri, new onSucFail<UploadTask.TaskSnapshot, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                Toast.makeText(getApplicationContext(), "Error Uploading profile Picture Please try again", Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }

                            @Override
                            public void Success(UploadTask.TaskSnapshot snapshot) {
                                setUserData(currentLogedInUser, new onSucFail<String, Exception>() {
                                    @Override
                                    public void Failure(Exception e) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), "Unable to save user", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void Success(String s) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), "Saved Data", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            }
                        });
                    } else {

                        // No media picked, so only the text fields are written.
                        setUserData(currentLogedInUser, new onSucFail<String, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Unable to save user", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void Success(String s) {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Saved Data", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }

            }
        });

    }

    /**
     * Reads the four text fields and calls the setters on the object passed in, which on this
     * screen is home_activity.cUser. It then starts the remote write. The setters run before the
     * write's outcome is known, so they apply to that object even when the write fails. The
     * outcome is passed to eventlist unchanged.
     */
    public void setUserData(User user, onSucFail<String, Exception> eventlist) {
        String userName = usernameInput.getText().toString();
        String firstName = inputFirstname.getText().toString();
        String lastName = inputLastName.getText().toString();
        String promoText = promoTitle.getText().toString();

        user.setUsername(userName);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setPromoTitle(promoText);
        User.setUserExtraData(user, new onSucFail<String, Exception>() {
            @Override
            public void Failure(Exception e) {
                eventlist.Failure(e);
            }

            @Override
            public void Success(String s) {
                eventlist.Success(s);
            }
        });
    }


    /**
     * Every result goes to the image picker first, and then the video branch checks its own
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        imagePicker.handleActivityResult(resultCode, requestCode, data);
        if (requestCode == PICK_VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data.getData() != null) {

                // Stores the content URI as a string, not a file path; setVideo and the promo
                // upload both parse it back with Uri.parse.
                this.selectedVideoPath = data.getDataString();
                setVideo(selectedVideoPath);

                Log.d(TAG, "Got videos? We do : " + selectedVideoPath);
            }
        }
    }

    /**
     * The image picker may ask for permissions, so it receives their results here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        imagePicker.handlePermission(requestCode, grantResults);
    }

    // Replaces the promo placeholder with a black container holding the video preview
    private void setVideo(String uri) {
        // Each call removes promoPicker from its parent and inserts a new container at the same
        // index; that container becomes promoPicker, so a second call replaces it in turn.
        this.videoView = new MyVideoView(this);
        // The container gets a height of 203 dp and margins of 6, 32, 6 and 10 dp. At density 2.0
        // these become a height of 406 px and margins of 12, 64, 12 and 20 px.
        ConstraintLayout layout = new ConstraintLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                convertDpIntoPx(203));
        params.setMargins(convertDpIntoPx(6), convertDpIntoPx(32), convertDpIntoPx(6), convertDpIntoPx(10));
        ConstraintSet constraintSet = new ConstraintSet();
        ViewGroup parent = (ViewGroup) promoPicker.getParent();
        // The index is read before removal so that the new container takes the placeholder's exact
        // slot among its siblings.
        int index = parent.indexOfChild(this.promoPicker);
        parent.removeView(this.promoPicker);
        layout.setBackgroundColor(Color.BLACK);

        // ConstraintSet refers to views by id, so the video view needs a fixed id before the
        // constraints below are added.
        this.videoView.setId(R.id.promoVideoView);

        layout.addView(this.videoView);

        this.videoView.setVideoURI(Uri.parse(uri));
        // Positions the video at 1 ms without starting playback.
        this.videoView.seekTo(1);

        constraintSet.constrainHeight(this.videoView.getId(), ConstraintSet.WRAP_CONTENT);
        constraintSet.constrainWidth(this.videoView.getId(), ConstraintSet.WRAP_CONTENT);
        // Connecting both the left and right sides to the parent centres the video horizontally.
        // It has no vertical constraints, so it sits at the top of the black container.
        constraintSet.connect(this.videoView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        constraintSet.connect(this.videoView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraintSet.applyTo(layout);

        parent.addView(layout, index, params);
        // promoPicker now points to the new container, so a later setVideo call removes this
        // container instead.
        promoPicker = layout;
    }

    /**
     * Clears old errors, then checks each field on its own so that every error shows at once.
     * Focus ends on the last failing field, because last name is checked last. The username
     * pattern allows letters of either case, digits and underscore. Because it uses *, an empty
     * name passes the pattern and is caught by the length check. Examples: "Bob_1" passes,
     * "bob.smith" fails the format check, "" fails the length check, and a name of 16 valid
     * characters also fails the length check.
     */
    private boolean isValid() {
        String userName = usernameInput.getText().toString();
        String firstName = inputFirstname.getText().toString();
        String lastName = inputLastName.getText().toString();

        boolean usernameMattToFormat = Pattern.compile(
                "[_0-9a-z]*", Pattern.CASE_INSENSITIVE).matcher(userName).matches();
        boolean valid = true;


        usernameInput.setError(null);
        inputFirstname.setError(null);
        inputLastName.setError(null);

        if (!usernameMattToFormat) {
            usernameInput.setError("Username must be charters and _ 0-9 a-z");
            usernameInput.requestFocus();
            valid = false;
        } else if (userName.isEmpty() || userName.length() > 15) {
            usernameInput.setError("Username must be 1-15 charters");
            usernameInput.requestFocus();
            valid = false;
        }
        if (firstName.isEmpty()) {
            inputFirstname.setError("First Name is required");
            inputFirstname.requestFocus();
            valid = false;
        }
        if (lastName.isEmpty()) {
            inputLastName.setError("Last Name is required");
            inputLastName.requestFocus();
            valid = false;
        }


        return valid;
    }

    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }
        return null;
    }

    /**
     * Scales by the display density and truncates toward zero. At density 1.5, 203 dp gives 304.5,
     * which becomes 304 px.
     */
    public int convertDpIntoPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());

    }

}

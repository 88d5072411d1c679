/*
 * Hosts the new-post flow. A bottom navigation swaps the fragment container between a photo
 * camera, a video camera, an audio recorder and a media library, and the text tab starts a
 * separate activity. The video and audio tabs first ask for a 30, 60 or 90 second interval and
 * pass it to their fragment. The library fragment reports chosen items through onSelectPostItems,
 * which fills files, numberOfItems and fileType and enables Next. Next starts
 * PostSubmitOptionsActivity under request code 32, and a RESULT_OK from it is passed up and closes
 * this activity.
 */
package com.zenvozo.android.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvozo.android.R;
import com.zenvozo.android.fragment.AudioRecordFragment;
import com.zenvozo.android.fragment.Camera2BasicFragment;
import com.zenvozo.android.fragment.Camera2VideoFragment;
import com.zenvozo.android.fragment.ImagePreviewFragment;
import com.zenvozo.android.fragment.LibraryExplorerFragment;
import com.zenvozo.android.fragment.OnLibrraryInteractoinListener;
import com.zenvozo.android.fragment.VideoPreviewFragment;
import com.zenvozo.android.util.IdentityConverter;

import java.util.ArrayList;
import java.util.List;

public class NewPostChooserActivity extends AppCompatActivity implements
        LibraryExplorerFragment.OnFragmentInteractionListener, ImagePreviewFragment.OnFragmentInteractionListener,
                VideoPreviewFragment.OnFragmentInteractionListener{


    public static final String TAG = "New Post Chooser";
    private BottomNavigationView navigation;
    private Spinner mediaSpinner;
    private TextView titlebar;
    /**
     * Set only while the library tab is showing, so nextClicked does nothing on the other tabs.
     */
    private OnLibrraryInteractoinListener librraryInteractoinListener;
    public static final int REQUEST_NEW_POST = 19;
    /**
     * MIME type of the first selected item, set in onSelectPostItems and sent to
     * PostSubmitOptionsActivity.
     */
    private String fileType;
    private Integer numberOfItems = 0;
    private TextView btnNext;
    /**
     * String forms of the selected item URIs, in selection order; the list is put into the Next
     * bundle.
     */
    private ArrayList<String> files = new ArrayList<>();

    /**
     * Each tab switch clears the selected files, the title click and the library listener first,
     * and turns Next off, so a previous tab's state never carries over.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = item -> {

        files.clear();
        // Looked up by id rather than through btnNext, which is still null when onCreate selects
        // the photo tab before assigning it.
        findViewById(R.id.btn_next).setEnabled(false);
        titlebar.setOnClickListener(null);
        mediaSpinner.setVisibility(View.INVISIBLE);
        librraryInteractoinListener = null;
        switch (item.getItemId()) {
            case R.id.navigation_photo:


                // The camera fragment is added with its simple class name as the tag.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, Camera2BasicFragment.newInstance(), Camera2BasicFragment.class.getSimpleName()).commit();

                setToolbarTitle(getResources().getString(R.string.photo));

                return true;
            case R.id.navigation_video:
                // Returns true at once, so the tab shows as selected while the dialog is open; the
                // fragment only changes after OK is pressed with an interval chosen.
                showIntervalSelectionDialog("video");

                return true;
            case R.id.navigation_library:

                // Without storage permission, a request is fired and false is returned, so the tab
                // is not selected; onRequestPermissionsResult selects it again once access is
                // granted.
                if (requestPermission()) {
                    LibraryExplorerFragment myFragment = LibraryExplorerFragment.newInstance();
                    librraryInteractoinListener = myFragment;
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragmentContainer, myFragment).commit();
                    setToolbarTitle(getResources().getString(R.string.all_media));

                    return true;

                } else return false;


            case R.id.navigation_audio:
                showIntervalSelectionDialog("audio");

                return true;
            case R.id.navigation_text:
                // The text tab starts NewTextPostActivity without asking for a result and leaves
                // the current fragment in place.
                Intent intent = new Intent(this,NewTextPostActivity.class);
                startActivity(intent);



                return true;
        }
        // Any other item id is not selected.
        return false;
    };



    private void openMediaSpinner(View view) {
        mediaSpinner.performClick();
    }

    /**
     * Starts with no item checked (-1), so OK with nothing chosen does nothing. The checked
     * position indexes sleepOptions; for example, position 1 ("60 secs") gives 60. The labels and
     * sleepOptions must stay in the same order.
     */
    private void showIntervalSelectionDialog(String media){
        String[] choiceArray = new String[]{"30 secs", "60 secs", "90 secs"};

        AlertDialog.Builder singleChoiceDialog =
                new AlertDialog.Builder(NewPostChooserActivity.this);
        singleChoiceDialog.setTitle("Choose your post interval");


        singleChoiceDialog.setSingleChoiceItems(choiceArray, -1, null);

        int[] sleepOptions = new int[]{30,60,90};
        singleChoiceDialog.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                // user clicked OK

                int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                if (selectedPosition < 0) {
                    return;
                }
                int interval = sleepOptions[selectedPosition];

                Log.e(TAG, selectedPosition +" :showIntervalSelectionDialog: "+interval );

                // The media string is compared without regard to case; any value other than
                // "video" or "audio" changes nothing.
                if (media.equalsIgnoreCase("video")) {

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragmentContainer, Camera2VideoFragment.newInstance(interval)).commit();
                    setToolbarTitle(getResources().getString(R.string.video));

                }else if (media.equalsIgnoreCase("audio")) {

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragmentContainer, AudioRecordFragment.newInstance(interval),
                                    AudioRecordFragment.class.getSimpleName()).commit();

                    setToolbarTitle(getResources().getString(R.string.audio));

                }
        });
        singleChoiceDialog.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        singleChoiceDialog.show();
    }

    /**
     * Lets the library fragment act on Next before the submit activity starts.
     */
    public void nextClicked(){
        if (librraryInteractoinListener != null){
            librraryInteractoinListener.onNextClicked();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post_chooser);



        navigation = findViewById(R.id.navigation);
        titlebar = findViewById(R.id.toolbar_title);
        mediaSpinner = findViewById(R.id.media_spinner);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Selecting the photo tab runs the listener at once, which loads the camera fragment and
        // sets the title.
        navigation.setSelectedItemId(R.id.navigation_photo);

        TextView btnCancel = findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(view -> {
            finish();
        });

        btnNext = findViewById(R.id.btn_next);

        btnNext.setEnabled(false);
        // The library listener is told first, then the current files, type and count are bundled
        // for PostSubmitOptionsActivity. Code 32 is matched again in onActivityResult.
        btnNext.setOnClickListener(view -> {

            nextClicked();
            Intent intent = new Intent(this,PostSubmitOptionsActivity.class);
            Bundle bundle = new Bundle();

            bundle.putStringArrayList(PostSubmitOptionsActivity.EXTRA_POST_FILE_URL, files);
            bundle.putString(PostSubmitOptionsActivity.EXTRA_POST_TYPE, fileType);
            bundle.putInt(PostSubmitOptionsActivity.EXTRA_NUMBER_OF_POST_ITEMS, numberOfItems);
            intent.putExtras(bundle);

            startActivityForResult(intent, 32);
        });

    }




    /**
     * Returns true only when write-storage permission is already granted. Otherwise it starts the
     * asynchronous permission request and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean requestPermission(){

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    LibraryExplorerFragment.REQUEST_PERMISSION_LIB);

            return false;
        }else {

            // Permission has already been granted
            return true;

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the library request code is handled here; a denial closes the whole activity, not
        // just the tab.
        if (requestCode == LibraryExplorerFragment.REQUEST_PERMISSION_LIB){

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission granted: open the library tab.
                navigation.setSelectedItemId(R.id.navigation_library);

            } else {
                Toast.makeText(this, "Need to access storage to post item", Toast.LENGTH_LONG).show();

                // Permission denied: the library can't be used.
                finish();

            }
        }
    }


    @Override
    public void imageClicked() {

    }



    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Replaces the selection rather than adding to it. For example, 3 URIs give 3 entries in
     * files, numberOfItems of 3, an enabled Next, and a fileType taken from the first URI only. An
     * empty list disables Next and leaves fileType as it was.
     */
    @Override
    public void onSelectPostItems(List<Uri> uris) {
        files.clear();

        for(Uri fileUri: uris){
            files.add(fileUri.toString());
        }

        numberOfItems = files.size();

        btnNext.setEnabled((files.size() > 0));

        if (files.size() > 0)
            fileType = IdentityConverter.getMimeType(uris.get(0), getApplicationContext());
    }

    /**
     * Called both from this activity and from its fragments through their listener interfaces.
     */
    @Override
    public void setToolbarTitle(String text) {
        titlebar.setText(text);

    }

    /**
     * Lets a fragment run exactly the same path as tapping Next.
     */
    @Override
    public void clickOnNext() {
        btnNext.performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The audio fragment sees every result, whatever its request code, before the code-32
        // check below.
        if (AudioRecordFragment.getInstance() != null) {
            AudioRecordFragment.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        // 32 is the request code used when Next starts PostSubmitOptionsActivity.
        if (requestCode == 32 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The audio fragment's static instance gets its onDestroy call after this activity's own
        // teardown.
        if (AudioRecordFragment.getInstance() != null){
            AudioRecordFragment.getInstance().onDestroy();
        }
    }
}

package com.zenvozo.android.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenvozo.android.R;

import javax.annotation.Nullable;

/**
 * Used to display audio preview to users
 */
public class AudioPreviewFragment extends Fragment implements PreviewFragment {

    /**
     * Bundle key under which the audio URI is stored as a string, to be parsed back in onCreate.
     */
    private static final String FILE_URI_PARAM = "file_uri_param";

    private ImagePreviewFragment.OnChildFragmentInteractionListener mParentListener;
    private FragmentActivity mActivity;

    private Uri fileUri;
    private ImageView bigImage;
    private MediaPlayer mediaPlayer;

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @param fileUri The audio file to play
     * @return A new instance of AudioPreviewFragment
     */
    public static AudioPreviewFragment newInstance(Uri fileUri) {
        AudioPreviewFragment fragment = new AudioPreviewFragment();
        Bundle args = new Bundle();
        // Throws a NullPointerException if fileUri is null.
        args.putString(FILE_URI_PARAM, fileUri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    public AudioPreviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // fileUri stays null when the fragment was created without arguments.
            fileUri = Uri.parse(getArguments().getString(FILE_URI_PARAM));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_image_preview, container, false);

        bigImage = view.findViewById(R.id.big_image_view);

        // Initialize a Media Player
        mediaPlayer = new MediaPlayer();

        Glide.with(this)
                .load(R.drawable.audio)
                .into(bigImage);

        // If there is no attached activity, the view is returned without any audio loaded and
        // without the touch listener.
        if (mActivity == null) { return view; } // Safty check

        setFileUri(fileUri);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN is consumed, so each press notifies the parent exactly once.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    onImagePressed();
                    return true;
                } else { return false; }
            }
        });

        return view;
    }

    /**
     * Triggered when an Image is clicked
     */
    private void onImagePressed() {
        if (mParentListener != null) mParentListener.imageClicked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity(); // Assign the activity to so we don't run into issues

        // The parent fragment must implement the child fragment interaction interface
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ImagePreviewFragment.OnChildFragmentInteractionListener) {
            mParentListener = (ImagePreviewFragment.OnChildFragmentInteractionListener) parentFragment;
        } else {
            // The parent fragment must implement the listener; attaching this fragment anywhere
            // else fails immediately.
            throw new RuntimeException(parentFragment
                    + " must implement OnChildFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;

        // Stop the Media Player before releasing it
        mediaPlayer.stop();
        // The player is dropped without calling release(). Any lifecycle call after this point,
        // such as onPause, will hit a null player.
        mediaPlayer = null;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop playing the audio
        mediaPlayer.stop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before onCreateView has created the player, and then there is
        // nothing to stop.
        if (!isVisibleToUser && mediaPlayer != null) {
            // Stop playing the audio if the fragment should no longer be seen
            mediaPlayer.stop();
        }
    }

    @Override
    public void setFileUri(Uri fileUri) {
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // These calls must run in this order: stream type, then data source, then prepare,
            // then start. prepare() blocks until the file is ready, and any failure is only
            // printed.
            mediaPlayer.setDataSource(getContext(), fileUri);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enableMultipost(boolean enabled) {
    }

    @Override
    @Nullable
    public Uri getEditResult() {
        // Currently no editing options are available
        return null;
    }
}

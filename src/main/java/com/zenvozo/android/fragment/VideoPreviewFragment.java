/*
 * A fragment that plays a video from a Uri and pauses or resumes it on a tap anywhere in its view.
 * newInstance stores the Uri as a string in the arguments, onCreate parses it back, and
 * onCreateView loads it into the VideoView and starts playback. Playback stops on pause and
 * detach. The host context must implement OnFragmentInteractionListener or onAttach throws.
 */
package com.zenvozo.android.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zenvozo.android.R;

import javax.annotation.Nullable;

public class VideoPreviewFragment extends Fragment implements PreviewFragment {
    private static final String TAG = "post video preview";
    private static final String FILE_URI_PARAM = "file_uri_param";

    private Uri fileUri;

    private OnFragmentInteractionListener mListener;
    private ImagePreviewFragment.OnChildFragmentInteractionListener mParentListener;

    private VideoView videoView;
    private boolean isPlaying;
    private ImageView playButton;


    public VideoPreviewFragment() {
        // Required empty public constructor
    }

    /**
     * Part of PreviewFragment; multi-posting has no effect on a video preview.
     */
    @Override
    public void enableMultipost(boolean enable) {

    }

    public static VideoPreviewFragment newInstance(Uri fileUri) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        Bundle args = new Bundle();
        args.putString(FILE_URI_PARAM, fileUri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fileUri = Uri.parse(getArguments().getString(FILE_URI_PARAM));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_preview, container,
                false);
        videoView = rootView.findViewById(R.id.video_view);

        // fileUri is null when the fragment was created without arguments.
        videoView.setVideoURI(fileUri);

        // Moving to 1 ms makes a first frame show before playback starts.
        if (videoView.canSeekForward()) {
            videoView.seekTo(1);
        }
        playButton = rootView.findViewById(R.id.play_button);
        rootView.setOnClickListener(view -> toggleVideoPlay());

        playVideo();
        return rootView;
    }

    @Nullable
    @Override
    public Uri getEditResult() {
        return null;
    }

    @Override
    public void setFileUri(Uri fileUri) {

    }

    private void toggleVideoPlay() {
        // Reads the VideoView's own state rather than the isPlaying field.
        if (videoView.isPlaying()) {
            stopVideo();
        } else {
            playVideo();
        }
    }

    private void stopVideo() {
        videoView.pause();
        isPlaying = false;
        playButton.setVisibility(View.VISIBLE);
    }

    private void playVideo() {
        isPlaying = true;
        // Seeks to 1 ms only when forward seeking is not possible.
        if (!videoView.canSeekForward()) {
            videoView.seekTo(1);
        }
        videoView.start();
        playButton.setVisibility(View.INVISIBLE);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept as the listener, and attaching to any other context throws a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Releases the player when the fragment leaves its host; onPause does the same whenever
        // the fragment is paused.
        videoView.stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.stopPlayback();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

package com.zenvozo.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvozo.android.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Audio tab of the new post chooser: records from the microphone for at most the interval chosen
 * in the host's dialog and lets the user pick a cover image from the gallery. The recording is
 * reported to the host like a library pick; the cover is left in {@link #imagePath} for the post
 * upload.
 */
public class AudioRecordFragment extends ChooserTabFragment {
    private static final String TAG = "Audio Record";
    private static final String ARG_SECONDS = "seconds";
    /**
     * Only this code is handled in onRequestPermissionsResult; any other code goes to super.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 23;
    /**
     * Started from the host activity, which passes results back through {@link #getInstance()}.
     */
    private static final int REQUEST_COVER_IMAGE = 31;
    private static final String STATE_COVER_IMAGE = "cover_image";

    /**
     * Cover image of the audio post being made, or null when none was picked. Post.uploadPost
     * uploads it with the post; it is cleared when this fragment goes away so no other post
     * takes it.
     */
    public static Uri imagePath;

    /**
     * Set in onCreate. It is cleared in onDestroy only by the same fragment, so an older instance
     * going away cannot clear a newer one.
     */
    private static AudioRecordFragment instance;

    private int mSeconds;
    private ImageView mCoverImage;
    private Button mChooseCoverButton;
    private Button mRecordButton;
    private TextView mTimerText;

    private MediaRecorder mMediaRecorder;
    private File mAudioFile;
    private boolean mIsRecording;
    private long mRecordingStartedAt;

    public AudioRecordFragment() {
        // Required empty public constructor
        super(TAG);
    }

    /**
     * @param seconds longest recording allowed, in seconds
     */
    public static AudioRecordFragment newInstance(int seconds) {
        AudioRecordFragment fragment = new AudioRecordFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECONDS, seconds);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment currently shown, or null when none is.
     */
    @Nullable
    public static AudioRecordFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // A new audio post starts without a cover; a recreated one keeps the cover it had.
        imagePath = savedInstanceState != null
                ? (Uri) savedInstanceState.getParcelable(STATE_COVER_IMAGE) : null;
        if (getArguments() != null) {
            // Without arguments mSeconds stays 0.
            mSeconds = getArguments().getInt(ARG_SECONDS);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCoverImage = view.findViewById(R.id.iv_cover_image);
        mChooseCoverButton = view.findViewById(R.id.btn_choose_cover);
        mRecordButton = view.findViewById(R.id.btn_record);
        mTimerText = view.findViewById(R.id.tv_timer);

        mChooseCoverButton.setOnClickListener(v -> chooseCoverImage());
        mCoverImage.setOnClickListener(v -> chooseCoverImage());
        mRecordButton.setOnClickListener(v -> {
            if (mIsRecording) {
                stopRecording();
            } else if (hasPermission()) {
                startRecording();
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
            }
        });
        mTimerText.setText(formatTime(mSeconds));
        if (imagePath != null) {
            showCover(imagePath);
        }
        // Nothing is recorded yet, so the host's Next stays off until a recording is saved.
        selectPostItems(Collections.emptyList());
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            // An empty result, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                showError("Microphone permission is needed to record audio");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the gallery from the host activity; the result comes back through the host's
     * onActivityResult.
     */
    private void chooseCoverImage() {
        Activity activity = getActivity();
        // The cover button is disabled while recording, but the image is still clickable, so this
        // check blocks that path too.
        if (activity == null || mIsRecording) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_COVER_IMAGE);
        } catch (ActivityNotFoundException e) {
            showError("No app available to pick an image");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps the previous cover.
        if (requestCode != REQUEST_COVER_IMAGE || resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null || data.getData() == null) {
            showError("No image was picked");
            return;
        }
        imagePath = data.getData();
        showCover(imagePath);
    }

    private void showCover(Uri cover) {
        // The result can arrive before the view exists or after detach. Then only imagePath is
        // updated, and onViewCreated shows the cover later.
        if (mCoverImage != null && isAdded()) {
            Glide.with(this).load(cover).into(mCoverImage);
        }
    }

    /**
     * Ticks once a second while recording and stops when the chosen interval has passed.
     */
    private final Runnable mTimerTick = new Runnable() {
        @Override
        public void run() {
            if (!mIsRecording) {
                return;
            }
            // A negative value means the interval has passed; otherwise it is the wait before the
            // next tick.
            long delay = countdown(mTimerText, mSeconds, mRecordingStartedAt);
            if (delay < 0) {
                stopRecording();
            } else {
                mMainHandler.postDelayed(this, delay);
            }
        }
    };

    private void startRecording() {
        // Without a context there is no cache directory to record into.
        if (mIsRecording || getContext() == null) {
            return;
        }
        // A new recording replaces the previous one, so Next waits for it.
        selectPostItems(Collections.emptyList());
        // A timestamped name gives each recording its own file in the cache; files from earlier
        // takes are not removed here.
        mAudioFile = new File(getContext().getCacheDir(), "audio_" + System.currentTimeMillis() + ".m4a");
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(mAudioFile.getAbsolutePath());
            // The error is handled on the main thread. It stops the recording only if it is still
            // running, so stopRecording is not called twice.
            mMediaRecorder.setOnErrorListener((mr, what, extra) ->
                    mMainHandler.post(() -> {
                        if (mIsRecording) {
                            stopRecording();
                        }
                        showError("Recording error (" + what + ")");
                    }));
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to start recording", e);
            releaseMediaRecorder();
            showError("Unable to start recording: " + e.getMessage());
            return;
        }
        // The state changes only after start() succeeded, so a failed start leaves the button as
        // Record.
        mIsRecording = true;
        mRecordingStartedAt = SystemClock.elapsedRealtime();
        mRecordButton.setText("Stop");
        mChooseCoverButton.setEnabled(false);
        mMainHandler.post(mTimerTick);
    }

    private void stopRecording() {
        // Cleared first, so a tick already queued returns without acting.
        mIsRecording = false;
        mMainHandler.removeCallbacks(mTimerTick);
        // The views can be gone when this runs from onDestroy.
        if (mRecordButton != null) {
            mRecordButton.setText("Record");
            mChooseCoverButton.setEnabled(true);
            mTimerText.setText(formatTime(mSeconds));
        }
        boolean saved;
        try {
            // Callers reach this only while mIsRecording is true, which means a recorder exists.
            mMediaRecorder.stop();
            saved = true;
        } catch (RuntimeException e) {
            // stop() throws when nothing usable was recorded.
            Log.e(TAG, "Unable to finish recording", e);
            saved = false;
        }
        releaseMediaRecorder();
        if (saved) {
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, "Audio recorded", Toast.LENGTH_SHORT).show();
            }
            selectPostItems(Collections.singletonList(Uri.fromFile(mAudioFile)));
        } else {
            // A failed file is deleted, so it is never offered to the host.
            mAudioFile.delete();
            showError("The recording failed, please try again");
        }
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so a recreated fragment keeps the cover.
        outState.putParcelable(STATE_COVER_IMAGE, imagePath);
    }

    @Override
    public void onPause() {
        // The microphone is not kept in the background; what was recorded so far is kept.
        if (mIsRecording) {
            // Runs before super.onPause, while the views still exist.
            stopRecording();
        }
        super.onPause();
    }

    /**
     * Also called directly by the host when it is destroyed, so it must be safe to run twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // On a second call mIsRecording is false and the recorder is null, so only the instance
        // check below has an effect.
        if (mIsRecording) {
            stopRecording();
        }
        releaseMediaRecorder();
        mMainHandler.removeCallbacks(mTimerTick);
        if (instance == this) {
            instance = null;
            imagePath = null;
        }
    }
}

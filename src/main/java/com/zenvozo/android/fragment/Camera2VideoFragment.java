/*
 * Records a video from the camera chosen by the base class into an MP4 file in the cache
 * directory, capped at the chosen number of seconds, and hands the file's Uri to the host through
 * selectPostItems. The base class calls setUpOutputs before the camera opens, then startSession,
 * which runs a preview-only session. A tap replaces that session with one that feeds both the
 * preview and the MediaRecorder's surface, and recording begins only once that session is
 * configured. mIsRecording gates the timer, startSession and the button. stopRecording finishes or
 * deletes the file and restarts the preview while resumed.
 */
package com.zenvozo.android.fragment;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvozo.android.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Video tab of the new post chooser: records from the camera for at most the interval chosen in
 * the host's dialog, then reports the file to the host like a library pick.
 */
public class Camera2VideoFragment extends CameraCaptureFragment {
    private static final String TAG = "Camera2 Video";
    private static final String ARG_SECONDS = "seconds";
    /**
     * Passed to the base class, which matches it in onRequestPermissionsResult to recognise its
     * own permission request.
     */
    private static final int REQUEST_VIDEO_PERMISSIONS = 22;
    /**
     * Used only when the device has no camcorder profile for the camera.
     */
    private static final int DEFAULT_FRAME_RATE = 30;

    /**
     * Stays 0 when the fragment was built without arguments, so the timer then shows
     * formatTime(0).
     */
    private int mSeconds;
    private Button mRecordButton;
    private TextView mTimerText;

    private String mCameraId;
    /**
     * Set by setUpOutputs before the camera opens; the video size and frame rate are used only
     * when no camcorder profile exists.
     */
    private Size mVideoSize;
    private int mFrameRate;

    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    /**
     * True only from a successful MediaRecorder.start until stopRecording; while a recording
     * session is still being configured it is false and the button is disabled instead.
     */
    private boolean mIsRecording;
    /**
     * elapsedRealtime is monotonic, so changing the wall clock does not shorten or lengthen the
     * countdown.
     */
    private long mRecordingStartedAt;

    public Camera2VideoFragment() {
        // Required empty public constructor
        super(TAG, REQUEST_VIDEO_PERMISSIONS, "Camera and microphone permissions are needed to record a video",
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * @param seconds longest recording allowed, in seconds
     */
    public static Camera2VideoFragment newInstance(int seconds) {
        Camera2VideoFragment fragment = new Camera2VideoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECONDS, seconds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSeconds = getArguments().getInt(ARG_SECONDS);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextureView = view.findViewById(R.id.texture);
        mRecordButton = view.findViewById(R.id.video);
        mTimerText = view.findViewById(R.id.timer);
        // The button is disabled while a recording session is configuring, so a second tap cannot
        // start two recordings.
        mRecordButton.setOnClickListener(v -> {
            if (mIsRecording) {
                stopRecording();
            } else {
                startRecording();
            }
        });
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        mTimerText.setText(formatTime(mSeconds));
        // Nothing is offered to the host until a recording has finished.
        selectPostItems(Collections.emptyList());
    }

    @Override
    public void onPause() {
        // What was recorded so far is kept and handed on.
        if (mIsRecording) {
            stopRecording();
        }
        // The stop must come before super.onPause, because the base onPause calls closeCamera,
        // which releases the recorder.
        super.onPause();
    }

    /**
     * Ticks once a second while recording and stops when the chosen interval has passed.
     */
    private final Runnable mTimerTick = new Runnable() {
        @Override
        public void run() {
            // A tick still queued after stopRecording removed callbacks, or after a stop from
            // another path, ends here.
            if (!mIsRecording) {
                return;
            }
            long delay = countdown(mTimerText, mSeconds, mRecordingStartedAt);
            // A negative delay from countdown means the interval is over; otherwise the tick is
            // posted again after that delay.
            if (delay < 0) {
                stopRecording();
            } else {
                mMainHandler.postDelayed(this, delay);
            }
        }
    };

    /**
     * Chooses the video size and frame rate; the preview follows the video's shape.
     */
    @Override
    Size setUpOutputs(String cameraId, CameraCharacteristics characteristics,
                      @Nullable StreamConfigurationMap map) {
        // With no stream map or no recorder sizes, the display size is used as the video size.
        Size[] videoSizes = map == null ? null : map.getOutputSizes(MediaRecorder.class);
        mVideoSize = videoSizes == null || videoSizes.length == 0
                ? getDisplaySize()
                : chooseFittingSize(videoSizes, null);
        mFrameRate = chooseFrameRate(characteristics);
        mCameraId = cameraId;
        return mVideoSize;
    }

    /**
     * Highest upper bound of the camera's auto-exposure frame rate ranges.
     */
    private int chooseFrameRate(CameraCharacteristics characteristics) {
        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        int best = 0;
        if (ranges != null) {
            for (Range<Integer> range : ranges) {
                // For example, ranges [15,30] and [30,60] give 60.
                best = Math.max(best, range.getUpper());
            }
        }
        // No ranges, or only upper bounds of 0, fall back to 30.
        return best > 0 ? best : DEFAULT_FRAME_RATE;
    }

    @Override
    void startSession() {
        // While recording, the recording session already carries the preview when it could, so a
        // texture that becomes ready must not replace it.
        if (!mIsRecording) {
            startPreview();
        }
    }

    private void startPreview() {
        if (mCameraDevice == null) {
            return;
        }
        // Any earlier session is closed first, including a recording one.
        closeSession();
        final Surface previewSurface = newPreviewSurface();
        if (previewSurface == null) {
            // The texture listener starts the preview once the surface exists.
            return;
        }
        try {
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            mCameraDevice.createCaptureSession(Collections.singletonList(previewSurface),
                    new SessionCallback() {
                        @Override
                        boolean isWanted() {
                            // A preview session that finishes configuring after recording has
                            // begun is closed by SessionCallback instead of replacing the
                            // recording session.
                            return !mIsRecording;
                        }

                        @Override
                        void useSession(CameraCaptureSession session) {
                            repeat(session, builder);
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            showError("Unable to show the camera preview");
                        }
                    }, mMainHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Unable to start preview", e);
            showError("Unable to show the camera preview: " + e.getMessage());
        }
    }

    private void repeat(CameraCaptureSession session, CaptureRequest.Builder builder) {
        try {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            // No capture callback is needed; the handler only delivers the session's internal
            // events.
            session.setRepeatingRequest(builder.build(), null, mMainHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Unable to send camera request", e);
            showError("Camera error: " + e.getMessage());
        }
    }

    private void startRecording() {
        if (mCameraDevice == null) {
            showError("The camera is not ready");
            return;
        }
        // A new recording replaces the previous one, so Next waits for it.
        selectPostItems(Collections.emptyList());
        // The preview session is closed before the recorder is prepared, so the camera runs no
        // session until the recording session is configured.
        closeSession();
        try {
            mVideoFile = new File(getContext().getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4");
            // getSurface is valid only after prepare, which setUpMediaRecorder calls last.
            setUpMediaRecorder(mVideoFile);

            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<>();
            // With the texture not ready, the session records without a preview.
            Surface previewSurface = newPreviewSurface();
            if (previewSurface != null) {
                surfaces.add(previewSurface);
                builder.addTarget(previewSurface);
            }
            Surface recorderSurface = mMediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            builder.addTarget(recorderSurface);
            mRecordButton.setEnabled(false);

            mCameraDevice.createCaptureSession(surfaces, new SessionCallback() {
                @Override
                boolean isWanted() {
                    // If the recorder was released meanwhile, by closeCamera or a failure, the
                    // configured session is discarded.
                    return mMediaRecorder != null;
                }

                @Override
                void useSession(CameraCaptureSession session) {
                    // Frames must already be flowing to the recorder surface when start is called.
                    repeat(session, builder);
                    try {
                        mMediaRecorder.start();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Unable to start recording", e);
                        releaseMediaRecorder();
                        mRecordButton.setEnabled(true);
                        showError("Unable to start recording: " + e.getMessage());
                        // startPreview closes this recording session and goes back to a
                        // preview-only one.
                        startPreview();
                        return;
                    }
                    mIsRecording = true;
                    mRecordingStartedAt = SystemClock.elapsedRealtime();
                    mRecordButton.setEnabled(true);
                    mRecordButton.setText("Stop");
                    // The first tick runs at once, showing the full interval and scheduling the
                    // next tick.
                    mMainHandler.post(mTimerTick);
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // The preview is not restarted here, so the camera stays without a session
                    // until the next startSession or tap.
                    releaseMediaRecorder();
                    mRecordButton.setEnabled(true);
                    showError("Unable to start recording");
                }
            }, mMainHandler);
        } catch (IOException | CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Unable to start recording", e);
            releaseMediaRecorder();
            mRecordButton.setEnabled(true);
            showError("Unable to start recording: " + e.getMessage());
            startPreview();
        }
    }

    private void setUpMediaRecorder(File outputFile) throws IOException {
        releaseMediaRecorder();
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: sources, then the profile or output format, then
        // encoders, output file and finally prepare.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        CamcorderProfile profile = getCamcorderProfile();
        if (profile != null) {
            // The profile brings the format, encoders, size, frame and bit rates the device
            // supports for this camera.
            mMediaRecorder.setProfile(profile);
        } else {
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Bits per second from pixels per second divided by 5, e.g. 1920 × 1080 × 30 / 5 =
            // 12,441,600.
            mMediaRecorder.setVideoEncodingBitRate(mVideoSize.getWidth() * mVideoSize.getHeight() * mFrameRate / 5);
            mMediaRecorder.setVideoFrameRate(mFrameRate);
            mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mMediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        // The display rotation is read once here, so turning the device during a recording does
        // not change the hint.
        mMediaRecorder.setOrientationHint(getOutputOrientation());
        // The handling is posted to mMainHandler so it runs on the same handler as the other
        // camera callbacks.
        mMediaRecorder.setOnErrorListener((mr, what, extra) ->
                mMainHandler.post(() -> {
                    if (mIsRecording) {
                        stopRecording();
                    }
                    showError("Recording error (" + what + ")");
                }));
        mMediaRecorder.prepare();
    }

    @Nullable
    private CamcorderProfile getCamcorderProfile() {
        try {
            // Camcorder profiles use integer camera ids; an id that is not a number gives no
            // profile, and the manual settings are used.
            int id = Integer.parseInt(mCameraId);
            if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_HIGH)) {
                return CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "Camera id " + mCameraId + " has no camcorder profile");
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read camcorder profile", e);
        }
        return null;
    }

    private void stopRecording() {
        // Cleared first so a queued tick or a posted error callback does not stop a second time.
        mIsRecording = false;
        mMainHandler.removeCallbacks(mTimerTick);
        mRecordButton.setText("Record");
        mTimerText.setText(formatTime(mSeconds));
        boolean saved;
        try {
            mMediaRecorder.stop();
            saved = true;
        } catch (RuntimeException e) {
            // stop() throws when nothing usable was recorded.
            Log.e(TAG, "Unable to finish recording", e);
            saved = false;
        }
        // The recorder is released whether or not the stop succeeded.
        releaseMediaRecorder();
        File file = mVideoFile;
        if (saved) {
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, "Video recorded", Toast.LENGTH_SHORT).show();
            }
            // The host receives a file Uri to the cached video.
            selectPostItems(Collections.singletonList(Uri.fromFile(file)));
        } else {
            // A failed stop leaves no usable video, so the partial file is removed and nothing is
            // selected.
            file.delete();
            showError("The recording failed, please try again");
        }
        // When called from onPause the camera is about to close, so no preview is started.
        if (isResumed()) {
            startPreview();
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
    void closeCamera() {
        // The session and device are closed first, then the recorder; the button is re-enabled in
        // case the close came while a recording session was still configuring.
        super.closeCamera();
        releaseMediaRecorder();
        if (mRecordButton != null) {
            mRecordButton.setEnabled(true);
        }
    }
}

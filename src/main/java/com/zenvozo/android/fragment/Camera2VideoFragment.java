package com.zenvozo.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvozo.android.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Video tab of the new post chooser: records from the camera for at most the interval chosen in
 * the host's dialog, then reports the file to the host like a library pick.
 */
public class Camera2VideoFragment extends Fragment {
    private static final String TAG = "Camera2 Video";
    private static final String ARG_SECONDS = "seconds";
    private static final int REQUEST_VIDEO_PERMISSIONS = 22;
    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    /**
     * Used only when the device has no camcorder profile for the camera.
     */
    private static final int DEFAULT_FRAME_RATE = 30;

    private LibraryExplorerFragment.OnFragmentInteractionListener mListener;

    private int mSeconds;
    private TextureView mTextureView;
    private Button mRecordButton;
    private TextView mTimerText;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private String mCameraId;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private Size mPreviewSize;
    private Size mVideoSize;
    private int mFrameRate;
    private int mSensorOrientation;
    private boolean mFrontFacing;

    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    private boolean mIsRecording;
    private long mRecordingStartedAt;

    public Camera2VideoFragment() {
        // Required empty public constructor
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
        mRecordButton.setOnClickListener(v -> {
            if (mIsRecording) {
                stopRecording();
            } else {
                startRecording();
            }
        });
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        mTimerText.setText(formatTime(mSeconds));
        if (mListener != null) {
            mListener.onSelectPostItems(Collections.emptyList());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasPermissions()) {
            openCamera();
        } else {
            requestPermissions(VIDEO_PERMISSIONS, REQUEST_VIDEO_PERMISSIONS);
        }
    }

    @Override
    public void onPause() {
        // What was recorded so far is kept and handed on.
        if (mIsRecording) {
            stopRecording();
        }
        closeCamera();
        super.onPause();
    }

    private boolean hasPermissions() {
        for (String permission : VIDEO_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_VIDEO_PERMISSIONS) {
            boolean granted = grantResults.length == VIDEO_PERMISSIONS.length;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                if (isResumed() && mCameraDevice == null) {
                    openCamera();
                }
            } else {
                showError("Camera and microphone permissions are needed to record a video");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    if (mCameraDevice != null && !mIsRecording) {
                        startPreview();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                    if (mPreviewSize != null) {
                        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                    // Each new preview frame needs no handling.
                }
            };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            if (!isResumed()) {
                cameraDevice.close();
                return;
            }
            mCameraDevice = cameraDevice;
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            cameraDevice.close();
            if (mCameraDevice == cameraDevice) {
                mCameraDevice = null;
                mCaptureSession = null;
            }
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            if (mCameraDevice == cameraDevice) {
                mCameraDevice = null;
                mCaptureSession = null;
            }
            showError("Camera error (" + error + ")");
        }
    };

    /**
     * Ticks once a second while recording and stops when the chosen interval has passed.
     */
    private final Runnable mTimerTick = new Runnable() {
        @Override
        public void run() {
            if (!mIsRecording) {
                return;
            }
            long elapsed = SystemClock.elapsedRealtime() - mRecordingStartedAt;
            long remainingMillis = mSeconds * 1000L - elapsed;
            if (remainingMillis <= 0) {
                mTimerText.setText(formatTime(0));
                stopRecording();
                return;
            }
            mTimerText.setText(formatTime((int) ((remainingMillis + 999) / 1000)));
            // Next tick on the next whole second of the remaining time.
            long delay = remainingMillis % 1000;
            mMainHandler.postDelayed(this, delay == 0 ? 1000 : delay);
        }
    };

    private void openCamera() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = chooseCamera(manager);
            if (cameraId == null) {
                showError("No camera available on this device");
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            mFrontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] videoSizes = map == null ? null : map.getOutputSizes(MediaRecorder.class);
            mVideoSize = videoSizes == null || videoSizes.length == 0
                    ? getDisplaySize()
                    : chooseFittingSize(videoSizes, null);
            Size[] previewSizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            mPreviewSize = previewSizes == null || previewSizes.length == 0
                    ? mVideoSize
                    : chooseFittingSize(previewSizes, mVideoSize);
            mFrameRate = chooseFrameRate(characteristics);
            mCameraId = cameraId;

            manager.openCamera(cameraId, mStateCallback, mMainHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Unable to open camera", e);
            showError("Unable to open the camera: " + e.getMessage());
        }
    }

    @Nullable
    private String chooseCamera(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * Highest upper bound of the camera's auto-exposure frame rate ranges.
     */
    private int chooseFrameRate(CameraCharacteristics characteristics) {
        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        int best = 0;
        if (ranges != null) {
            for (Range<Integer> range : ranges) {
                best = Math.max(best, range.getUpper());
            }
        }
        return best > 0 ? best : DEFAULT_FRAME_RATE;
    }

    private void startPreview() {
        if (mCameraDevice == null) {
            return;
        }
        closeSession();
        if (mTextureView == null || !mTextureView.isAvailable()) {
            // The texture listener starts the preview once the surface exists.
            return;
        }
        final CameraDevice device = mCameraDevice;
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            final Surface previewSurface = new Surface(texture);
            final CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            device.createCaptureSession(Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            if (mCameraDevice != device || mIsRecording) {
                                return;
                            }
                            mCaptureSession = session;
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
        if (mListener != null) {
            mListener.onSelectPostItems(Collections.emptyList());
        }
        closeSession();
        final CameraDevice device = mCameraDevice;
        try {
            mVideoFile = new File(getContext().getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4");
            setUpMediaRecorder(mVideoFile);

            final CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<>();
            if (mTextureView.isAvailable()) {
                SurfaceTexture texture = mTextureView.getSurfaceTexture();
                texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                Surface previewSurface = new Surface(texture);
                surfaces.add(previewSurface);
                builder.addTarget(previewSurface);
            }
            Surface recorderSurface = mMediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            builder.addTarget(recorderSurface);
            mRecordButton.setEnabled(false);

            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    if (mCameraDevice != device || mMediaRecorder == null) {
                        session.close();
                        return;
                    }
                    mCaptureSession = session;
                    repeat(session, builder);
                    try {
                        mMediaRecorder.start();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Unable to start recording", e);
                        releaseMediaRecorder();
                        mRecordButton.setEnabled(true);
                        showError("Unable to start recording: " + e.getMessage());
                        startPreview();
                        return;
                    }
                    mIsRecording = true;
                    mRecordingStartedAt = SystemClock.elapsedRealtime();
                    mRecordButton.setEnabled(true);
                    mRecordButton.setText("Stop");
                    mMainHandler.post(mTimerTick);
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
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
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        CamcorderProfile profile = getCamcorderProfile();
        if (profile != null) {
            // The profile brings the format, encoders, size, frame and bit rates the device
            // supports for this camera.
            mMediaRecorder.setProfile(profile);
        } else {
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncodingBitRate(mVideoSize.getWidth() * mVideoSize.getHeight() * mFrameRate / 5);
            mMediaRecorder.setVideoFrameRate(mFrameRate);
            mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mMediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        mMediaRecorder.setOrientationHint(getOrientationHint());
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
        releaseMediaRecorder();
        File file = mVideoFile;
        if (saved) {
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, "Video recorded", Toast.LENGTH_SHORT).show();
            }
            if (mListener != null) {
                mListener.onSelectPostItems(Collections.singletonList(Uri.fromFile(file)));
            }
        } else {
            file.delete();
            showError("The recording failed, please try again");
        }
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

    private void closeSession() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    private void closeCamera() {
        closeSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        releaseMediaRecorder();
        if (mRecordButton != null) {
            mRecordButton.setEnabled(true);
        }
    }

    private int getOrientationHint() {
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        return mFrontFacing
                ? (mSensorOrientation + degrees) % 360
                : (mSensorOrientation - degrees + 360) % 360;
    }

    /**
     * The largest size that fits the screen, preferring the aspect ratio of {@code aspectRatio}
     * when one is given; the smallest size when none fits.
     */
    private Size chooseFittingSize(Size[] choices, @Nullable Size aspectRatio) {
        Size display = getDisplaySize();
        List<Size> fitting = new ArrayList<>();
        List<Size> sameAspect = new ArrayList<>();
        for (Size option : choices) {
            if (option.getWidth() <= display.getWidth() && option.getHeight() <= display.getHeight()) {
                fitting.add(option);
                if (aspectRatio != null && (long) option.getHeight() * aspectRatio.getWidth()
                        == (long) option.getWidth() * aspectRatio.getHeight()) {
                    sameAspect.add(option);
                }
            }
        }
        if (!sameAspect.isEmpty()) {
            return Collections.max(sameAspect, new CompareSizesByArea());
        }
        if (!fitting.isEmpty()) {
            return Collections.max(fitting, new CompareSizesByArea());
        }
        return Collections.min(Arrays.asList(choices), new CompareSizesByArea());
    }

    private Size getDisplaySize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Size(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * For example 75 gives "1:15".
     */
    private static String formatTime(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void showError(String message) {
        Log.e(TAG, message);
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LibraryExplorerFragment.OnFragmentInteractionListener) {
            mListener = (LibraryExplorerFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight()
                    - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}

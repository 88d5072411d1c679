/*
 * Shows a camera preview and takes one JPEG still into the cache directory each time the capture
 * button is tapped, filling in the output, session and close hooks of CameraCaptureFragment.
 * setUpOutputs builds an ImageReader for the largest JPEG size, startSession opens a session
 * holding the preview and reader surfaces, and takePicture sends a single still request aimed only
 * at the reader. The reader's callback writes the bytes on a HandlerThread that lives from
 * onResume to onPause, then posts back to the main thread, where onPhotoSaved hands the file to
 * selectPostItems or onPhotoFailed shows an error. mCapturing and the button's enabled state keep
 * at most one capture in flight.
 */
package com.zenvozo.android.fragment;

import android.Manifest;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenvozo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Photo tab of the new post chooser: shows the camera preview and takes a JPEG into the cache
 * directory. The saved photo is reported to the host like a library pick, so the host's Next
 * button goes on with it.
 */
public class Camera2BasicFragment extends CameraCaptureFragment {
    private static final String TAG = "Camera2 Basic";
    private static final int REQUEST_CAMERA_PERMISSION = 21;

    private ImageButton mCaptureButton;
    private ImageView mCapturedImage;

    /**
     * Camera callbacks run on the main thread; only writing the JPEG runs on this thread.
     */
    private HandlerThread mBackgroundThread;
    /**
     * Null whenever the thread is stopped.
     */
    private Handler mBackgroundHandler;

    private ImageReader mImageReader;
    /**
     * Set once a still request is about to be sent, and cleared by onPhotoSaved, onPhotoFailed or
     * closeCamera; takePicture ignores taps while it is set.
     */
    private boolean mCapturing;

    /**
     * The file the next image from the reader is written to. Set on the main thread before the
     * capture is sent, read on the background thread.
     */
    private volatile File mPendingFile;

    public Camera2BasicFragment() {
        // Required empty public constructor
        super(TAG, REQUEST_CAMERA_PERMISSION, "Camera permission is needed to take a photo",
                Manifest.permission.CAMERA);
    }

    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2_basic, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextureView = view.findViewById(R.id.texture);
        mCaptureButton = view.findViewById(R.id.picture);
        mCapturedImage = view.findViewById(R.id.captured_image);
        mCaptureButton.setOnClickListener(v -> takePicture());
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        // Nothing is taken yet, so the host's Next stays off until a photo is saved.
        selectPostItems(Collections.emptyList());
    }

    @Override
    public void onResume() {
        // The reader made when the camera opens writes on the background thread.
        startBackgroundThread();
        // setUpOutputs passes mBackgroundHandler to the reader. With a null handler, the reader
        // would call back on the calling thread's looper and write the file there instead.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // quitSafely lets messages already due, such as a queued JPEG write, run before join
        // returns.
        stopBackgroundThread();
    }

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = reader -> {
        // The volatile field is read once, so a new capture that changes mPendingFile mid-write
        // cannot redirect this image.
        File target = mPendingFile;
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        try {
            // A JPEG image has a single plane holding the whole compressed file, so its bytes are
            // written out unchanged.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            try (FileOutputStream output = new FileOutputStream(target)) {
                output.write(bytes);
            }
            // Sent to the main thread because onPhotoSaved touches views and Glide.
            mMainHandler.post(() -> onPhotoSaved(target));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to save photo", e);
            mMainHandler.post(() -> onPhotoFailed("Unable to save the photo: " + e.getMessage()));
        } finally {
            // Closing frees one of the reader's two image slots. Without it, later captures would
            // have nowhere to land.
            image.close();
        }
    };

    /**
     * Makes the reader for the largest JPEG size, whose shape the preview follows.
     */
    @Override
    Size setUpOutputs(String cameraId, CameraCharacteristics characteristics,
                      @Nullable StreamConfigurationMap map) {
        // When the map is null or lists no JPEG sizes, the display size is used instead.
        Size[] jpegSizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
        Size photoSize = jpegSizes == null || jpegSizes.length == 0
                ? getDisplaySize()
                : Collections.max(Arrays.asList(jpegSizes), new CompareSizesByArea());
        // An earlier reader is closed before it is replaced, so its surface is not left open.
        if (mImageReader != null) {
            mImageReader.close();
        }
        // Two buffered images are enough because mCapturing allows only one still at a time.
        mImageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(),
                ImageFormat.JPEG, 2);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
        return photoSize;
    }

    /**
     * (Re)creates the session with the photo reader and, once the texture is ready, the preview.
     */
    @Override
    void startSession() {
        // Nothing can be built until the camera is open and setUpOutputs has made the reader.
        if (mCameraDevice == null || mImageReader == null) {
            return;
        }
        // Any earlier session is closed first, so at most one session exists.
        closeSession();
        List<Surface> surfaces = new ArrayList<>();
        final Surface preview = newPreviewSurface();
        // Without a preview surface, the session holds only the reader; stills still work, and
        // startPreview is skipped.
        if (preview != null) {
            surfaces.add(preview);
        }
        surfaces.add(mImageReader.getSurface());
        try {
            mCameraDevice.createCaptureSession(surfaces, new SessionCallback() {
                @Override
                void useSession(CameraCaptureSession session) {
                    if (preview != null) {
                        startPreview(session, preview);
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    showError("Unable to start the camera");
                }
            }, mMainHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Unable to create camera session", e);
            showError("Unable to start the camera: " + e.getMessage());
        }
    }

    private void startPreview(CameraCaptureSession session, Surface preview) {
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(preview);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The repeating request targets only the preview, so the reader gets frames only from
            // takePicture's still request.
            session.setRepeatingRequest(builder.build(), null, mMainHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Unable to start preview", e);
            showError("Unable to show the camera preview: " + e.getMessage());
        }
    }

    private void takePicture() {
        // Further taps are ignored until the current photo is saved or fails.
        if (mCapturing) {
            return;
        }
        if (mCameraDevice == null || mCaptureSession == null) {
            showError("The camera is not ready");
            return;
        }
        // The target is set before the request is sent, so the reader's callback finds it. The
        // millisecond timestamp keeps successive photos in separate files.
        mPendingFile = new File(getContext().getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Sets the JPEG's orientation from getOutputOrientation.
            builder.set(CaptureRequest.JPEG_ORIENTATION, getOutputOrientation());
            mCapturing = true;
            mCaptureButton.setEnabled(false);
            // No success callback is given: a successful capture is reported only through the
            // reader's callback. Only onCaptureFailed is handled here.
            mCaptureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                            @NonNull CaptureRequest request,
                                            @NonNull CaptureFailure failure) {
                    onPhotoFailed("Unable to take the photo");
                }
            }, mMainHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Unable to take photo", e);
            onPhotoFailed("Unable to take the photo: " + e.getMessage());
        }
    }

    private void onPhotoSaved(File file) {
        // Cleared before the isAdded check, so a result that arrives after detaching does not
        // leave capture blocked.
        mCapturing = false;
        if (!isAdded()) {
            return;
        }
        mCaptureButton.setEnabled(true);
        mCapturedImage.setVisibility(View.VISIBLE);
        Glide.with(this).load(file).into(mCapturedImage);
        selectPostItems(Collections.singletonList(Uri.fromFile(file)));
    }

    private void onPhotoFailed(String message) {
        mCapturing = false;
        // This can run when no view exists, so the button is checked for null first.
        if (mCaptureButton != null) {
            mCaptureButton.setEnabled(true);
        }
        showError(message);
    }

    @Override
    void closeCamera() {
        super.closeCamera();
        // The reader is made per camera open in setUpOutputs, so it is released with the camera.
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // A capture cut off by closing the camera may never call back, so its state is reset here.
        mCapturing = false;
        if (mCaptureButton != null) {
            mCaptureButton.setEnabled(true);
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // This makes stopping safe when the thread was never started or is already stopped.
        if (mBackgroundThread == null) {
            return;
        }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while stopping camera thread", e);
            // Restores the interrupt flag that join cleared when it threw.
            Thread.currentThread().interrupt();
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }
}

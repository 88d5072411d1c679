package com.zenvozo.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvozo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Photo tab of the new post chooser: shows the camera preview and takes a JPEG into the cache
 * directory. The saved photo is reported to the host like a library pick, so the host's Next
 * button goes on with it.
 */
public class Camera2BasicFragment extends Fragment {
    private static final String TAG = "Camera2 Basic";
    private static final int REQUEST_CAMERA_PERMISSION = 21;

    private LibraryExplorerFragment.OnFragmentInteractionListener mListener;

    private TextureView mTextureView;
    private ImageButton mCaptureButton;
    private ImageView mCapturedImage;

    /**
     * Camera callbacks run on the main thread; only writing the JPEG runs on this thread.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private ImageReader mImageReader;
    private Size mPreviewSize;
    private int mSensorOrientation;
    private boolean mFrontFacing;
    private boolean mCapturing;

    /**
     * The file the next image from the reader is written to. Set on the main thread before the
     * capture is sent, read on the background thread.
     */
    private volatile File mPendingFile;

    public Camera2BasicFragment() {
        // Required empty public constructor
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
        if (mListener != null) {
            mListener.onSelectPostItems(Collections.emptyList());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // onResume may already have run while the request was showing.
                if (isResumed() && mCameraDevice == null) {
                    openCamera();
                }
            } else {
                showError("Camera permission is needed to take a photo");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // The session was made without a preview if the camera opened first; make it
                    // again with the preview surface.
                    if (mCameraDevice != null) {
                        createCameraSession();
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
                // Paused while the camera was opening.
                cameraDevice.close();
                return;
            }
            mCameraDevice = cameraDevice;
            createCameraSession();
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

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = reader -> {
        File target = mPendingFile;
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        try {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            try (FileOutputStream output = new FileOutputStream(target)) {
                output.write(bytes);
            }
            mMainHandler.post(() -> onPhotoSaved(target));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to save photo", e);
            mMainHandler.post(() -> onPhotoFailed("Unable to save the photo: " + e.getMessage()));
        } finally {
            image.close();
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
            Size[] jpegSizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
            Size photoSize = jpegSizes == null || jpegSizes.length == 0
                    ? getDisplaySize()
                    : Collections.max(Arrays.asList(jpegSizes), new CompareSizesByArea());
            Size[] previewSizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            mPreviewSize = previewSizes == null || previewSizes.length == 0
                    ? photoSize
                    : choosePreviewSize(previewSizes, photoSize);

            if (mImageReader != null) {
                mImageReader.close();
            }
            mImageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(),
                    ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

            manager.openCamera(cameraId, mStateCallback, mMainHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Unable to open camera", e);
            showError("Unable to open the camera: " + e.getMessage());
        }
    }

    /**
     * The first back-facing camera, or the first camera of any kind when there is no back one.
     */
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
     * (Re)creates the session with the photo reader and, once the texture is ready, the preview.
     */
    private void createCameraSession() {
        if (mCameraDevice == null || mImageReader == null) {
            return;
        }
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        final CameraDevice device = mCameraDevice;
        List<Surface> surfaces = new ArrayList<>();
        Surface previewSurface = null;
        if (mTextureView != null && mTextureView.isAvailable()) {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            previewSurface = new Surface(texture);
            surfaces.add(previewSurface);
        }
        surfaces.add(mImageReader.getSurface());
        final Surface preview = previewSurface;
        try {
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    if (mCameraDevice != device) {
                        session.close();
                        return;
                    }
                    mCaptureSession = session;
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
            session.setRepeatingRequest(builder.build(), null, mMainHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Unable to start preview", e);
            showError("Unable to show the camera preview: " + e.getMessage());
        }
    }

    private void takePicture() {
        if (mCapturing) {
            return;
        }
        if (mCameraDevice == null || mCaptureSession == null) {
            showError("The camera is not ready");
            return;
        }
        mPendingFile = new File(getContext().getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
            mCapturing = true;
            mCaptureButton.setEnabled(false);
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

    /**
     * Display rotation turned into the JPEG rotation for the sensor, e.g. a back sensor at 90
     * degrees with the device upright gives 90.
     */
    private int getJpegOrientation() {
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

    private void onPhotoSaved(File file) {
        mCapturing = false;
        if (!isAdded()) {
            return;
        }
        mCaptureButton.setEnabled(true);
        mCapturedImage.setVisibility(View.VISIBLE);
        Glide.with(this).load(file).into(mCapturedImage);
        if (mListener != null) {
            mListener.onSelectPostItems(Collections.singletonList(Uri.fromFile(file)));
        }
    }

    private void onPhotoFailed(String message) {
        mCapturing = false;
        if (mCaptureButton != null) {
            mCaptureButton.setEnabled(true);
        }
        showError(message);
    }

    private void closeCamera() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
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
        if (mBackgroundThread == null) {
            return;
        }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while stopping camera thread", e);
            Thread.currentThread().interrupt();
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    /**
     * The largest preview size that fits the screen, preferring the photo's aspect ratio; the
     * smallest size when none fits.
     */
    private Size choosePreviewSize(Size[] choices, Size aspectRatio) {
        Size display = getDisplaySize();
        List<Size> fitting = new ArrayList<>();
        List<Size> sameAspect = new ArrayList<>();
        for (Size option : choices) {
            if (option.getWidth() <= display.getWidth() && option.getHeight() <= display.getHeight()) {
                fitting.add(option);
                if ((long) option.getHeight() * aspectRatio.getWidth()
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

    /**
     * Screen size in the sensor's landscape orientation (long side first).
     */
    private Size getDisplaySize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Size(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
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

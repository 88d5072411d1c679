package com.zenvozo.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera plumbing of the photo and video tabs: asks for the permissions, opens the first
 * back-facing camera while resumed and shows its preview on {@link #mTextureView}. Subclasses set
 * up their outputs for the chosen camera and make the capture sessions they need.
 */
abstract class CameraCaptureFragment extends ChooserTabFragment {
    private final int mPermissionRequest;
    private final String mPermissionError;
    private final String[] mPermissions;

    TextureView mTextureView;
    CameraDevice mCameraDevice;
    CameraCaptureSession mCaptureSession;
    Size mPreviewSize;
    private int mSensorOrientation;
    private boolean mFrontFacing;

    /**
     * The permissions are passed as varargs, so more than one can be requested at once.
     */
    CameraCaptureFragment(String tag, int permissionRequest, String permissionError, String... permissions) {
        super(tag);
        mPermissionRequest = permissionRequest;
        mPermissionError = permissionError;
        mPermissions = permissions;
    }

    /**
     * Prepares the outputs for the chosen camera and returns the size the preview should match.
     */
    abstract Size setUpOutputs(String cameraId, CameraCharacteristics characteristics,
                               @Nullable StreamConfigurationMap map);

    /**
     * Makes the session the open camera needs now; called when the camera opens and again when
     * the preview texture becomes ready.
     */
    abstract void startSession();

    @Override
    public void onResume() {
        super.onResume();
        if (hasPermissions()) {
            // Without the permissions the camera opens from onRequestPermissionsResult instead.
            openCamera();
        } else {
            requestPermissions(mPermissions, mPermissionRequest);
        }
    }

    @Override
    public void onPause() {
        // The camera is closed before the base pause runs, and opened again on the next resume.
        closeCamera();
        super.onPause();
    }

    private boolean hasPermissions() {
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == mPermissionRequest) {
            // An empty result, as when the request is cancelled, counts as denied.
            boolean granted = grantResults.length == mPermissions.length;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                // onResume may already have run while the request was showing.
                if (isResumed() && mCameraDevice == null) {
                    openCamera();
                }
            } else {
                showError(mPermissionError);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final TextureView.SurfaceTextureListener mSurfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // A session made before the texture was ready has no preview; make it again
                    // with the preview surface.
                    if (mCameraDevice != null) {
                        startSession();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                    if (mPreviewSize != null) {
                        // The buffer is kept at the chosen preview size, not at the view size.
                        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the view release the texture.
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
            startSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            cameraDevice.close();
            // A callback from an older device must not clear a newer one.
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
            // The error code is shown as a bare number.
            showError("Camera error (" + error + ")");
        }
    };

    /**
     * Session callback that makes a configured session the current one and hands it to
     * {@link #useSession}; a session no longer wanted (the camera was closed or changed meanwhile,
     * or {@link #isWanted} says so) is closed instead.
     */
    abstract class SessionCallback extends CameraCaptureSession.StateCallback {
        /**
         * Read when the callback is made, so a session that finishes after the camera was closed
         * or reopened is seen as stale.
         */
        private final CameraDevice mDevice = mCameraDevice;

        boolean isWanted() {
            return true;
        }

        abstract void useSession(CameraCaptureSession session);

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            if (mCameraDevice != mDevice || !isWanted()) {
                session.close();
                return;
            }
            // The new session becomes the current one before it is used, so closeSession can
            // always reach it.
            mCaptureSession = session;
            useSession(session);
        }
    }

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
            // With no reported orientation, 0 is assumed.
            mSensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            mFrontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The outputs are chosen first because the preview size follows their aspect ratio.
            Size outputSize = setUpOutputs(cameraId, characteristics, map);
            Size[] previewSizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            // The preview size is set before the camera opens, because newPreviewSurface reads it.
            mPreviewSize = previewSizes == null || previewSizes.length == 0
                    ? outputSize
                    : chooseFittingSize(previewSizes, outputSize);

            manager.openCamera(cameraId, mStateCallback, mMainHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Log.e(mTag, "Unable to open camera", e);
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
        // Null only when the device lists no cameras at all.
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * A surface on the preview texture at the preview size, or null while the texture is not ready.
     */
    @Nullable
    Surface newPreviewSurface() {
        if (mTextureView == null || !mTextureView.isAvailable()) {
            return null;
        }
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // A new Surface is made on every call, always at the current preview size.
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        return new Surface(texture);
    }

    void closeSession() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    void closeCamera() {
        closeSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    /**
     * Display rotation turned into the rotation of the output for the sensor, e.g. a back sensor
     * at 90 degrees with the device upright gives 90.
     */
    int getOutputOrientation() {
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
    Size chooseFittingSize(Size[] choices, @Nullable Size aspectRatio) {
        Size display = getDisplaySize();
        List<Size> fitting = new ArrayList<>();
        List<Size> sameAspect = new ArrayList<>();
        for (Size option : choices) {
            if (option.getWidth() <= display.getWidth() && option.getHeight() <= display.getHeight()) {
                fitting.add(option);
                // Ratios are compared by cross-multiplying in long, e.g. 1920x1080 against
                // 1280x720: 1080·1280 = 1920·720 = 1,382,400.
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
        // If nothing fits, the smallest size offered is used.
        return Collections.min(Arrays.asList(choices), new CompareSizesByArea());
    }

    /**
     * Screen size in the sensor's landscape orientation (long side first).
     */
    Size getDisplaySize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Size(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // The areas are subtracted in long and reduced to their sign, so large sizes cannot
            // overflow an int.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight()
                    - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}

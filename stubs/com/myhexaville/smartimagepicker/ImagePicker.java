/*
 * Stand-in for com.myhexaville:smart-image-picker (not served): ImagePicker, lets the user pick a
 * picture from the gallery (ACTION_GET_CONTENT) or take one with the camera
 * (ACTION_IMAGE_CAPTURE) through the system chooser, and hands the picture's Uri to an
 * OnImagePickedListener from the activity's onActivityResult. A camera photo arrives as the
 * camera app's preview bitmap and is saved to the cache directory first. When the app declares
 * the CAMERA permission, it is asked for before the camera is offered. No cropping step.
 */
package com.myhexaville.smartimagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePicker {

    private static final String TAG = "ImagePicker";
    /** Request code of the picking activity; results with other codes are left alone. */
    private static final int PICK_IMAGE_REQUEST_CODE = 0x1B21;
    /** Request code of the camera permission request. */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 0x1B22;

    private final Activity activity;
    private final Fragment fragment;
    private final OnImagePickedListener listener;

    /**
     * @param activity the activity whose onActivityResult / onRequestPermissionsResult pass their
     *                 arguments on to this picker
     * @param fragment a fragment to start the picker from instead of the activity, or null
     * @param listener told the picked picture's Uri
     */
    public ImagePicker(Activity activity, Fragment fragment, OnImagePickedListener listener) {
        this.activity = activity;
        this.fragment = fragment;
        this.listener = listener;
    }

    /**
     * Opens the chooser.
     *
     * @param includeCamera whether taking a new photo is offered besides the gallery
     */
    public void choosePicture(boolean includeCamera) {
        if (includeCamera && needsCameraPermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);
            return;
        }
        startChooser(includeCamera);
    }

    /**
     * Pass on the activity's onRequestPermissionsResult. After the camera permission was answered
     * the chooser opens, with the camera only if it was granted.
     */
    public void handlePermission(int requestCode, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            return;
        }
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        startChooser(granted);
    }

    /**
     * Pass on the activity's onActivityResult. Results of other requests are ignored.
     */
    public void handleActivityResult(int resultCode, int requestCode, Intent data) {
        if (requestCode != PICK_IMAGE_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri == null && data.getExtras() != null) {
            Object preview = data.getExtras().get("data");
            if (preview instanceof Bitmap) {
                uri = saveCameraBitmap((Bitmap) preview);
            }
        }
        if (uri != null && listener != null) {
            listener.onImagePicked(uri);
        }
    }

    private void startChooser(boolean includeCamera) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, null);
        if (includeCamera) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (camera.resolveActivity(activity.getPackageManager()) != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
            }
        }
        if (fragment != null) {
            fragment.startActivityForResult(chooser, PICK_IMAGE_REQUEST_CODE);
        } else {
            activity.startActivityForResult(chooser, PICK_IMAGE_REQUEST_CODE);
        }
    }

    /**
     * The camera intent needs the CAMERA permission granted only when the app declares it.
     */
    private boolean needsCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (Manifest.permission.CAMERA.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to read the app's permissions", e);
        }
        return false;
    }

    private Uri saveCameraBitmap(Bitmap bitmap) {
        File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("JPEG encoding failed");
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to save the camera picture", e);
            return null;
        }
        return Uri.fromFile(file);
    }
}

/*
 * Stand-in for com.myhexaville:smart-image-picker (not served): OnImagePickedListener, told the
 * Uri of the picture the user picked.
 */
package com.myhexaville.smartimagepicker;

import android.net.Uri;

public interface OnImagePickedListener {
    void onImagePicked(Uri imageUri);
}

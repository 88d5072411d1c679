/*
 * Shows a single image whose path and position come in as arguments from getInstance. It loads the
 * path through Glide as a bitmap into the fragment's ImageView, with center crop and a
 * placeholder. Positions 1 and 2 are then shown blurred through Blurry, while other positions keep
 * the sharp bitmap. loadPhoto reads the path, position and blur flag from the arguments, and
 * onSaveInstanceState writes them to the saved state.
 */
package com.zenvozo.android.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.zenvozo.android.R;

import jp.wasabeef.blurry.Blurry;

public class PhotoFragment extends Fragment {

    private static final String IMAGE = "image";
    private static final String POS = "pos";

    private static final String BLURIMAGE = "blurImage";
    private ImageView photoImageView;
    private String path;
    private int pos;

    private boolean blurImage = true;

    /**
     * Keeps the values in an arguments Bundle, so they are still there when the system recreates
     * the fragment with its empty constructor.
     */
    public static PhotoFragment getInstance(String path, int pos) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(IMAGE, path);
        bundle.putInt(POS, pos);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoImageView = view.findViewById(R.id.fragment_photo_img);
        if (savedInstanceState != null) {
            Log.e(getClass().getSimpleName(), "savedInstanceState: ");
            loadPhoto();
        }
        loadPhoto();
    }

    private void loadPhoto() {
        Log.e(getClass().getSimpleName(), "loadPhoto: ");
        // Without arguments, and again with an empty path, no Glide request is made, so not even
        // the placeholder is shown.
        if (getArguments() == null) return;
        path = getArguments().getString(IMAGE);
        pos = getArguments().getInt(POS, 0);
        // The blur flag is read only when that key is present; otherwise it stays true.
        // getInstance never sets it.
        if (getArguments().containsKey(BLURIMAGE)) {
            blurImage = getArguments().getBoolean(BLURIMAGE);
        }

        if (TextUtils.isEmpty(path)) return;

        Glide.with(getContext())
                .asBitmap()
                .load(Uri.parse(path))
                .apply(new RequestOptions().placeholder(R.drawable.default_profile_image).centerCrop())
                .into(new ImageViewTarget<Bitmap>(photoImageView) {
                    @Override
                    protected void setResource(@Nullable Bitmap resource) {
                        // The sharp bitmap is shown first. For positions 1 and 2, Blurry then
                        // replaces it with a blurred copy, using radius 30 and sampling 4.
                        if (resource == null) return;
                        photoImageView.setImageBitmap(resource);
                        if (pos == 1 || pos == 2) {
                            Blurry.with(getContext())
                                    .radius(30)
                                    .sampling(4)
                                    .from(resource)
                                    .into(photoImageView);

                        }
                    }
                });

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the fields as loadPhoto last read them.
        outState.putString(IMAGE, path);
        outState.putInt(POS, pos);
        outState.putBoolean(BLURIMAGE, blurImage);
    }
}

/*
 * Pages through a list of Firebase Storage images, one fragment per image. getItem turns each
 * StorageReference into a StorageReferenceFragment whose arguments hold only the reference's path
 * and its page position. Once its view exists, the fragment rebuilds a reference from that path
 * through the default FirebaseStorage instance and loads it into its image view with Glide.
 * FragmentStatePagerAdapter may destroy and recreate pages, and each page can be rebuilt from its
 * arguments Bundle alone.
 */
package com.zenvozo.android.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.zenvozo.android.R;

import java.util.List;

public class DetailMultiPostAdapter extends FragmentStatePagerAdapter {

    /**
     * Indexed directly by page position and held by reference.
     */
    private List<StorageReference> images;

    public DetailMultiPostAdapter(FragmentManager fm, List<StorageReference> images) {
        super(fm);
        this.images = images;

    }

    @Override
    public Fragment getItem(int position) {

        // The position is stored in the new fragment's arguments next to the image path.
        return StorageReferenceFragment.getInstance(images.get(position), position);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    public static class StorageReferenceFragment extends Fragment {
        private static final String IMAGE = "image";
        private static final String POS = "pos";
        private static final String BLURIMAGE = "blurImage";

        private ImageView photoImageView;
        private String path;
        private int pos;
        private boolean blurImage = true;

        /**
         * Only item.getPath() is kept. loadPhoto resolves that path against
         * FirebaseStorage.getInstance(), which is the default bucket.
         */
        public static StorageReferenceFragment getInstance(StorageReference item, int pos) {
            StorageReferenceFragment photoFragment = new StorageReferenceFragment();
            Bundle args = new Bundle();
            args.putString(IMAGE, item.getPath());
            args.putInt(POS, pos);
            photoFragment.setArguments(args);
            return photoFragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_photo, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            photoImageView = view.findViewById(R.id.fragment_photo_img);
            // Runs after findViewById, so photoImageView is set before Glide targets it.
            loadPhoto();
        }

        private void loadPhoto() {
            Log.e(this.getClass().getSimpleName(), "loadPhoto: ");
            if (getArguments() != null) {
                path = getArguments().getString(IMAGE);
                pos = getArguments().getInt(POS, 0);
                // An empty or missing path returns early, leaving the image view with neither an
                // image nor a placeholder.
                if (TextUtils.isEmpty(path)) return;
                StorageReference photoRef = FirebaseStorage.getInstance().getReference(path);
                // asBitmap decodes a still bitmap, and default_profile_image shows until the load
                // finishes.
                Glide.with(this.getContext()).asBitmap().load(photoRef)
                        .apply(new RequestOptions().placeholder(R.drawable.default_profile_image).centerCrop())
                        .into(photoImageView);
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // Written under the same keys that the arguments Bundle uses.
            outState.putString(IMAGE, path);
            outState.putInt(POS, pos);
            outState.putBoolean(BLURIMAGE, blurImage);

        }
    }
}

/*
 * Shows a picked image in a cropper view that the user can blur or unblur, with blur states fixed
 * by image position when multipost mode is on. The image is loaded with Glide in onCreateView and
 * again in setFileUri. Each load draws the Drawable into an ARGB_8888 bitmap, puts it into the
 * cropper view, caches the Drawable under one key and then blurs it at once. Later blur toggles
 * rebuild the bitmap from that cache entry, so they have no effect until a load has finished.
 * onAttach requires the hosting activity and the parent fragment to implement the two listener
 * interfaces, and the activity reference it stores gates every load. getEditResult writes the
 * cropped result to a JPEG in the cache directory.
 */
package com.zenvozo.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenvozo.android.R;
import com.zenvozo.android.views.magicImageCrooper.CropperView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.wasabeef.blurry.Blurry;

/**
 * A {@link Fragment} subclass.
 * Use the {@link ImagePreviewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ImagePreviewFragment extends Fragment implements PreviewFragment {
    private static final String TAG = "post image preview";


    private Uri fileUri;

    /**
     * Sized in kilobytes and holding at most the one "bigImage" entry.
     */
    private LruCache<String, Drawable> mMemoryCache;
    CropperView bigImage;
    private ImageButton multipostButton;
    private TextView mBlurPrompt;
    private TextView smallerBlurCaption;
    private View tapUnblur;
    private ViewGroup mainImageHolder;
    private BigPreviewType bigPreviewType;
    private boolean multipostEnabled;
    /**
     * Means "the next toggle will blur", not "the image is currently blurred"; each toggle flips
     * it.
     */
    private boolean blurImage = true;

    private static final String FILE_URI_PARAM = "file_uri_param";
    private static final String BIG_PREVIEW_TYPE_PARAM = "big_preview_type_param";
    private FragmentActivity mActivity;

    private OnFragmentInteractionListener mListener;
    private OnChildFragmentInteractionListener mParentListener;

    public ImagePreviewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param fileUri URI of the image to preview.
     * @param bigPreviewType position of the image within a multipost.
     * @return A new instance of fragment ImagePreviewFragment.
     */
    public static ImagePreviewFragment newInstance(Uri fileUri, BigPreviewType bigPreviewType) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();
        args.putString(FILE_URI_PARAM, fileUri.toString());
        args.putString(BIG_PREVIEW_TYPE_PARAM, bigPreviewType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fileUri = Uri.parse(getArguments().getString(FILE_URI_PARAM));
            // Falls back to FIRST when the key is absent; valueOf throws IllegalArgumentException
            // for a name that is not an enum constant.
            bigPreviewType = BigPreviewType.valueOf(getArguments().getString(BIG_PREVIEW_TYPE_PARAM, BigPreviewType.FIRST.toString()));
        }
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;

        mMemoryCache = new LruCache<String, Drawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, Drawable drawable) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return (drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4) / 1024;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.image_preview_blurable, container, false);


        bigImage = rootView.findViewById(R.id.display_image_selector);
        mainImageHolder = (ViewGroup) rootView;
        mBlurPrompt = rootView.findViewById(R.id.textView2);
        smallerBlurCaption = rootView.findViewById(R.id.smaller_caption_blur);
        multipostButton = rootView.findViewById(R.id.multipost_button);
        multipostButton.setOnClickListener(view -> toggleMultipost());
        tapUnblur = rootView.findViewById(R.id.tab_to_unblur_eye);
        tapUnblur.setOnClickListener(view -> toggleBigImageBlur(bigImage));
        mBlurPrompt.setOnClickListener(view -> toggleBigImageBlur(bigImage));


        // Without an attached activity no load starts and the cropper view stays empty.
        if (mActivity == null) {
            return rootView;
        }
        Glide.with(this)
                .load(fileUri)
                .apply(new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.default_profile_image))
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        if (resource != null) {
                            int width = resource.getIntrinsicWidth();
                            int height = resource.getIntrinsicHeight();
                            // createBitmap needs a positive intrinsic width and height from the
                            // drawable.
                            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            resource.setBounds(0, 0, width, height);
                            resource.draw(canvas);
                            bigImage.setImageBitmap(bmp);
                            // Cached so that the one-argument toggleBigImageBlur can later rebuild
                            // the bitmap.
                            addBitmapToMemoryCache(resource);
                            // Setting the flag to true first makes the following toggle blur, so
                            // every freshly loaded image appears blurred, with the flag left
                            // false.
                            blurImage = true;
                            toggleBigImageBlur(bigImage, bmp);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // The placeholder is only drawn; it is neither cached nor blurred.
                        if (placeholder != null) {
                            int width = placeholder.getIntrinsicWidth();
                            int height = placeholder.getIntrinsicHeight();
                            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            placeholder.setBounds(0, 0, width, height);
                            placeholder.draw(canvas);
                            bigImage.setImageBitmap(bmp);
                        }
                    }
                });
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_DOWN makes the rest of the gesture come to this view; other
                // actions return false.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onImagePressed();
                    return true; // consume the touch
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Stores the URI even when detached, but loads only while an activity is attached.
     */
    @Override
    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
        if (mActivity == null) {
            return;
        }
        Glide.with(this)
                .load(fileUri)
                .apply(new RequestOptions().centerCrop().placeholder(bigImage.getImageView().getDrawable()))
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        if (resource != null) {
                            addBitmapToMemoryCache(resource);
                            int width = resource.getIntrinsicWidth();
                            int height = resource.getIntrinsicHeight();
                            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            resource.setBounds(0, 0, width, height);
                            resource.draw(canvas);
                            bigImage.setImageBitmap(bmp);
                            blurImage = true;
                            toggleBigImageBlur(bigImage, bmp);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        if (placeholder != null) {
                            int width = placeholder.getIntrinsicWidth();
                            int height = placeholder.getIntrinsicHeight();
                            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            placeholder.setBounds(0, 0, width, height);
                            placeholder.draw(canvas);
                            bigImage.setImageBitmap(bmp);
                        }
                    }
                });
    }

    /**
     * Only records the flag; unlike the no-argument enableMultipost, it changes no listeners,
     * captions or blur state.
     */
    @Override
    public void enableMultipost(boolean enabled) {
        multipostEnabled = enabled;
    }

    @Override
    @javax.annotation.Nullable
    public Uri getEditResult() {
        // Uses a fixed file name, so each call overwrites the previous result; it returns the
        // file's URI, or null if writing fails.
        File image = new File(getContext().getCacheDir(), "temp.jpg");
        FileOutputStream output;
        try {
            output = new FileOutputStream(image);
            // Compresses the cropped bitmap as JPEG at quality 75.
            bigImage.getCroppedBitmap().getBitmap().compress(Bitmap.CompressFormat.JPEG, 75, output);
            output.close();
            return Uri.fromFile(image);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void toggleMultipost() {
        if (multipostEnabled) {
            disableMultipost();
        } else {
            enableMultipost();
        }
    }

    /**
     * Notifies the parent, then restores the tap-to-toggle handlers and hides the caption;
     * mParentListener is set in onAttach, so this needs an attached fragment.
     */
    public void disableMultipost() {
        mParentListener.enableMultipost(false);
        multipostEnabled = false;
        tapUnblur.setOnClickListener(view -> toggleBigImageBlur(bigImage));
        mBlurPrompt.setOnClickListener(view -> toggleBigImageBlur(bigImage));
        smallerBlurCaption.setVisibility(View.GONE);
    }

    /**
     * Removes the tap handlers so the user cannot change the blur, then sets the blur from the
     * image's position.
     */
    public void enableMultipost() {
        mParentListener.enableMultipost(true);
        multipostEnabled = true;
        tapUnblur.setOnClickListener(null);
        mBlurPrompt.setOnClickListener(null);
        smallerBlurCaption.setVisibility(View.VISIBLE);
        switch (bigPreviewType) {
            case FIRST:
                // With the flag false, the toggle takes its unblur branch: it shows the plain
                // bitmap, makes the multipost button visible and leaves the flag true.
                blurImage = false;
                toggleBigImageBlur(bigImage);
                smallerBlurCaption.setText("(First visible photo)");
                mBlurPrompt.setText("Free view photo");
                break;
            case SECOND:
            case THIRD:
                // With the flag true, the toggle blurs the image, hides the multipost button and
                // leaves the flag false.
                blurImage = true;
                toggleBigImageBlur(bigImage);
                mBlurPrompt.setText("Blurred Photo");
                smallerBlurCaption.setText("(Goal required unblur)");
                break;
        }

    }

    /**
     * Used right after a load with the bitmap just drawn. Blurring renders into the cropper's
     * inner ImageView with radius 30 and sampling 4, while unblurring goes through the cropper
     * view itself. Unlike the one-argument version, it leaves the multipost button alone.
     */
    private void toggleBigImageBlur(View view, Bitmap bitmap) {
        if (blurImage) {
            if (!multipostEnabled) {
                mBlurPrompt.setText(R.string.activity_post_submit_options_textView2_text);
            }
            blurImage = false;
            Blurry.with(getActivity()).radius(30).sampling(4).from(bitmap).into(((CropperView) view).getImageView());

        } else {
            if (!multipostEnabled) {
                mBlurPrompt.setText(R.string.blur_photo_prompt);
            }
            ((CropperView) view).setImageBitmap(bitmap);
            blurImage = true;
        }
    }

    /**
     * Redraws the cached Drawable into a new bitmap on each call. It does nothing when the cache
     * is empty, before the first load or after eviction. It also hides the multipost button while
     * the image is blurred and shows it when unblurred.
     */
    private void toggleBigImageBlur(View view) {
        Drawable drawable = getBitmapFromMemCache();
        if (drawable != null) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            if (blurImage) {
                if (!multipostEnabled) {
                    mBlurPrompt.setText(R.string.activity_post_submit_options_textView2_text);
                }
                blurImage = false;
                multipostButton.setVisibility(View.GONE);
                Blurry.with(getActivity()).radius(30).sampling(4).from(bitmap).into(((CropperView) view).getImageView());

            } else {
                if (!multipostEnabled) {
                    mBlurPrompt.setText(R.string.blur_photo_prompt);
                }
                multipostButton.setVisibility(View.VISIBLE);
                ((CropperView) view).getImageView().setImageBitmap(bitmap);
                blurImage = true;
            }

        }
    }

    private void addBitmapToMemoryCache(Drawable drawable) {
        if (drawable != null) {
            // The single key means each load replaces the previous entry.
            mMemoryCache.put("bigImage", drawable);
        }
    }

    private Drawable getBitmapFromMemCache() {
        return mMemoryCache.get("bigImage");
    }

    /**
     * Notifies the activity listener and then the parent fragment, skipping whichever is null.
     */
    private void onImagePressed() {
        if (mListener != null) {
            mListener.imageClicked();
        }
        if (mParentListener != null) {
            mParentListener.imageClicked();
        }
    }

    /**
     * Throws if the activity is not an OnFragmentInteractionListener. It also throws if the parent
     * fragment is missing or not an OnChildFragmentInteractionListener, so the fragment must be
     * nested inside such a parent.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        Fragment parent = getParentFragment();
        if (parent instanceof OnChildFragmentInteractionListener) {
            mParentListener = (OnChildFragmentInteractionListener) parent;
        } else {
            throw new RuntimeException(parent
                    + " must implement OnChildFragmentInteractionListener");
        }
    }

    /**
     * Clearing mActivity makes setFileUri skip loading from now on.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mParentListener = null;
        mActivity = null;
    }


    /**
     * In multipost mode FIRST is shown unblurred, and SECOND and THIRD are shown blurred.
     */
    public enum BigPreviewType {
        FIRST, SECOND, THIRD
    }

    /**
     * Implemented by the hosting activity to learn about image taps.
     */
    public interface OnFragmentInteractionListener {

        void imageClicked();
    }

    /**
     * Implemented by the parent fragment to follow multipost toggles and image taps.
     */
    public interface OnChildFragmentInteractionListener {

        void enableMultipost(boolean enable);

        void imageClicked();
    }

}

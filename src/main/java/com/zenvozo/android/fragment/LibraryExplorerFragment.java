/*
 * Shows the device's media in a four-column grid under a header that slides with scrolling, and
 * keeps one preview child fragment in step with the tapped item. onViewCreated wires everything:
 * it queries the media store through getMediaList, builds the adapter, installs a first preview
 * for item 0, and registers scroll, spinner and tap listeners. Taps toggle selection in the
 * adapter, pass the selected URIs to the host activity's listener, and swap the preview through
 * getFragmentForUri. The fields fragment, adapter and multipostEnabled are shared by these
 * callbacks, so enableMultipost and onNextClicked expect onViewCreated to have run first.
 */
package com.zenvozo.android.fragment;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.common.collect.Lists;
import com.zenvozo.android.R;
import com.zenvozo.android.adapters.LibraryGridViewAdapter;
import com.zenvozo.android.util.FeedImageClickListener;
import com.zenvozo.android.util.IdentityConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LibraryExplorerFragment extends Fragment implements ImagePreviewFragment.OnChildFragmentInteractionListener, OnLibrraryInteractoinListener {

    public static final int REQUEST_PERMISSION_LIB = 18;
    RecyclerView mLibraryRV;

    private OnFragmentInteractionListener mListener;
    private LibraryGridViewAdapter adapter;
    private Spinner mediaSpinner;
    RelativeLayout mHeaderView;
    View mToolbarView;
    private boolean multipostEnabled;
    /**
     * The preview currently placed in image_holder_main; it is replaced on every tap and read by
     * onNextClicked and enableMultipost.
     */
    private Fragment fragment;

    @Override
    public void onNextClicked() {
        if (fragment instanceof PreviewFragment) {
            Uri cropUri = ((PreviewFragment) fragment).getEditResult();
            if (cropUri != null) {
                List<Uri> uriList = multipostEnabled ? adapter.getSelectedItemsUris() : Collections.singletonList(cropUri);
                onSelectedNewItem(uriList);
            }

        }
    }

    /**
     * Values 4, 2 and 1 are distinct bits, so they can be OR-ed together; the media store query
     * does not use them and writes its own media_type codes in getMediaSelection.
     */
    enum MediaTypes {
        VIDEO(4),
        AUDIO(2),
        IMAGE(1);

        public int getValue() {
            return value;
        }

        int value;

        MediaTypes(int value) {
            this.value = value;
        }


    }

    public static LibraryExplorerFragment newInstance() {
        return new LibraryExplorerFragment();
    }

    public LibraryExplorerFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library_explorer, container, false);
    }


    @Override
    public void imageClicked() {
        showToolbar();
    }

    @Override
    public void enableMultipost(boolean enabled) {
        multipostEnabled = enabled;
        ((PreviewFragment) fragment).enableMultipost(this.multipostEnabled);
        adapter.enableMultipost(enabled);
    }

    /**
     * Offset of the first attached child's top edge from the padded top: 0 when the list has no
     * children, and negative once that child has scrolled up past the padding. Because it reads
     * only the first attached row, it follows scrolling within that row, not the list's total
     * scroll.
     */
    private Integer getScrollY(RecyclerView recyclerView) {
        View firstChild = recyclerView.getChildAt(0);
        return firstChild == null ? 0 : firstChild.getTop() - recyclerView.getPaddingTop();
    }


    /**
     * Moves the header up by the toolbar's height over 200 ms; cancelling first keeps a running
     * show animation from fighting this one.
     */
    private void hideToolbar() {
        int h = mToolbarView.getHeight();
        mHeaderView.animate().cancel();

        mHeaderView.animate().translationY(-h).setDuration(200).start();
    }


    private void showToolbar() {

        // Skips the animation when the header is already in place, so repeated taps don't restart
        // it.
        if (mHeaderView.getTranslationY() != 0) {
            mHeaderView.animate().cancel();
            mHeaderView.animate().translationY(0).setDuration(200).start();
        }
    }

    /**
     * Returns the list's right padding, but only once there is a first child; with an empty list
     * it is 0, so the scroll math agrees with getScrollY.
     */
    private Integer getChildPadding(RecyclerView recyclerView) {
        View view = recyclerView.getChildAt(0);
        return view == null ? 0 : recyclerView.getPaddingRight();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLibraryRV = view.findViewById(R.id.rvNumbers);
        final FragmentManager fragmentManager = getChildFragmentManager();
        // The spinner lives in the activity's layout, not this fragment's, so the host activity
        // must contain media_spinner; onDestroyView clears the listener set below.
        mediaSpinner = getActivity().findViewById(R.id.media_spinner);
        mHeaderView = view.findViewById(R.id.header);
        mToolbarView = view.findViewById(R.id.toolbar);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        mLibraryRV.setLayoutManager(gridLayoutManager);
        mediaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                spinnerClicked(view);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        mLibraryRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int h = mToolbarView.getHeight();
                // Once scrolling settles with the header partly off screen (toolbar height plus
                // scroll offset is below the child padding), the header is hidden fully. Example:
                // height 100, offset -130 and padding 0 give -30, so it hides.
                if (getScrollY(mLibraryRV) + h - getChildPadding(mLibraryRV) < 0) {
                    hideToolbar();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int h = mToolbarView.getHeight();
                int childPadding = getChildPadding(mLibraryRV);
                int scrollY = getScrollY(mLibraryRV);
                // The header tracks the first row while some of the toolbar is still visible.
                // Example: height 100, offset -40 and padding 0 give 60, so the header moves to
                // -40; at offset -120 the result is -20 and the header stays put, leaving
                // onScrollStateChanged to hide it.
                float headerOffset = h + scrollY - childPadding;

                if(headerOffset>=0)
                {
                    // Cancel any running show or hide animation so it does not override the direct
                    // translation.
                    mHeaderView.animate().cancel();
                    mHeaderView.setTranslationY(scrollY + childPadding);

                }

            }

        });

        mLibraryRV.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        // The adapter starts with images only, which matches spinner position 0.
        adapter = new LibraryGridViewAdapter(getActivity(), getMediaList(MediaTypes.IMAGE));

        // Installs a preview for the first grid item before any tap, so onNextClicked and
        // enableMultipost have a fragment to work with.
        fragment = getFragmentForUri(fragmentManager, adapter.getImageUri(0), ImagePreviewFragment.BigPreviewType.FIRST);
        mLibraryRV.addOnItemTouchListener(
                new FeedImageClickListener(getActivity(), mLibraryRV, new FeedImageClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Selection is toggled first because the selected URIs and indices read
                        // below depend on it.
                        adapter.toggleSelected(position);
                        onSelectedNewItem(adapter.getSelectedItemsUris());
                        showToolbar();
                        ImagePreviewFragment.BigPreviewType previewType;
                        // The tapped position's index in the adapter's selection picks the preview
                        // slot: 1 gives SECOND, 2 gives THIRD, and 0 or any other index, including
                        // a position that was just deselected, gives FIRST. Example: selection 7,
                        // 3, 9 and a tap on 9 give index 2, so THIRD.
                        int i = adapter.getSelectedItems().indexOf(position);
                        switch (i) {
                            case 2:
                                previewType = ImagePreviewFragment.BigPreviewType.THIRD;
                                break;
                            case 1:
                                previewType = ImagePreviewFragment.BigPreviewType.SECOND;
                                break;
                            default:
                                previewType = ImagePreviewFragment.BigPreviewType.FIRST;
                                break;
                        }


                        // Every tap replaces the preview, even a tap that deselected the item; the
                        // URI is also set directly on the new fragment after the replace is
                        // queued.
                        fragment = getFragmentForUri(fragmentManager, adapter.getImageUri(position), previewType);
                        ((PreviewFragment) fragment).setFileUri(adapter.getImageUri(position));


                    }


                    @Override
                    public void onDoubleTap(View view, int position) {

                    }

                    @Override
                    public void onLongItemClick(View view, int position) {

                    }
                })
        );
        mLibraryRV.setAdapter(adapter);
        // Runs the image query again after the adapter is attached, so the grid shows freshly
        // loaded results.
        adapter.updateMedia(getMediaList(MediaTypes.IMAGE));
    }

    /**
     * Sets the host's toolbar title to the selected label, then reloads the grid; positions 0 to 3
     * each reload the image list, and any other position leaves the grid as it is. It uses
     * mListener, so it expects the fragment to be attached.
     */
    public void spinnerClicked(View v) {
        String media = (String) mediaSpinner.getSelectedItem();
        if (media != null)
            mListener.setToolbarTitle(media);
        int choice = mediaSpinner.getSelectedItemPosition();
        switch (choice) {
            case 0:
                adapter.updateMedia(getMediaList(MediaTypes.IMAGE));
                break;
            case 1:
                adapter.updateMedia(getMediaList(MediaTypes.IMAGE));
                break;
            case 2:
                adapter.updateMedia(getMediaList(MediaTypes.IMAGE));
                break;
            case 3:
                adapter.updateMedia(getMediaList(MediaTypes.IMAGE));
                break;


        }
    }

    private Fragment getFragmentForUri(FragmentManager fragmentManager, Uri imageUri, ImagePreviewFragment.BigPreviewType previewType) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment frag;
        String mimeType = IdentityConverter.getMimeType(imageUri, getContext());
        if(mimeType == null || mimeType.startsWith("image")){
            frag =  ImagePreviewFragment.newInstance(imageUri, previewType);
        }else if (mimeType.startsWith("video")){
            frag = VideoPreviewFragment.newInstance(imageUri);
        }else{
            frag =  AudioPreviewFragment.newInstance(imageUri);
        }
        ((PreviewFragment)frag).enableMultipost(multipostEnabled);
        transaction.replace(R.id.image_holder_main, frag);
        transaction.commit();
        return frag;
    }

    /**
     * Forwards the selection to the host; it does nothing while detached, because onDetach clears
     * mListener.
     */
    public void onSelectedNewItem(List<Uri> uris) {
        if (mListener != null) {
            mListener.onSelectPostItems(uris);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Queries the external media store table for the given types, newest first by date taken, and
     * turns each row's file path into a file URI. Calling loadInBackground directly runs the query
     * on the calling thread. The result follows cursor order with one URI per row, and it is empty
     * when nothing matches.
     */
    public List<Uri> getMediaList(MediaTypes... mediaTypes) {
        System.out.print(MediaTypes.AUDIO.getValue() | MediaTypes.VIDEO.getValue());
        List<MediaTypes> mediaTypeList = new ArrayList<>(Arrays.asList(mediaTypes));
        List<Uri> uriList = new ArrayList<>();
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.DATE_ADDED
        };
        String selection = getMediaSelection(mediaTypeList);
        CursorLoader cursorLoader = new CursorLoader(
                getContext(),
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                null,
                MediaStore.Files.FileColumns.DATE_TAKEN + " DESC");
        final Cursor cursor = cursorLoader.loadInBackground();
        int count = cursor.getCount();
        // Reads exactly count rows; the first moveToNext moves from before the first row to row 0.
        for (int i = 0; i < count; i++) {
            cursor.moveToNext();
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            uriList.add(Uri.fromFile(new File(path)));
        }

        return uriList;
    }

    /**
     * Builds an OR clause over the media store's media_type codes (1 image, 2 audio, 3 video),
     * starting with whichever of audio, video and image appears first in that order. Example:
     * IMAGE alone gives media_type=1, and VIDEO with IMAGE gives media_type=3 OR media_type=1. It
     * returns an empty string when none of the three is listed, and duplicates add nothing.
     */
    private String getMediaSelection(List<MediaTypes> mediaTypeList) {
        String toRet = "";
        if (mediaTypeList.contains(MediaTypes.AUDIO)) {
            toRet = "media_type=2";
            if (mediaTypeList.contains(MediaTypes.VIDEO)) {
                toRet += " OR media_type=3";
            }
            if (mediaTypeList.contains(MediaTypes.IMAGE)) {
                toRet += " OR media_type=1";
            }
        } else if (mediaTypeList.contains(MediaTypes.VIDEO)) {
            toRet = "media_type=3" ;
            if (mediaTypeList.contains(MediaTypes.IMAGE)) {
                toRet += " OR media_type=1";
            }
            if (mediaTypeList.contains(MediaTypes.AUDIO)) {
                toRet += " OR media_type=2";
            }
        } else if (mediaTypeList.contains(MediaTypes.IMAGE)) {
            toRet = "media_type=1";
            if (mediaTypeList.contains(MediaTypes.VIDEO)) {
                toRet += " OR media_type=3";
            }
            if (mediaTypeList.contains(MediaTypes.AUDIO)) {
                toRet += " OR media_type=2";
            }
        }
        return toRet;
    }

    /**
     * A separate image query through the content resolver: it collects each image's _ID in
     * ascending date-taken order, closes the cursor, then builds content URIs and returns Guava's
     * reversed view of them, so the newest comes first.
     */
    public List<Uri> getImagesList() {

        //columns that we want from every row
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE};

        // here we query content resolver and we get cursor with results and we pass to it parameters
        Cursor resolverCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_TAKEN);

        int count = resolverCursor.getCount();

        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) { // here we use moveToPosition instead of move so we can define the position

            resolverCursor.moveToPosition(i);
            ids.add(resolverCursor.getInt(resolverCursor.getColumnIndex(MediaStore.Images.Media._ID)));
            Log.i("PATH", String.valueOf(ids.get(i)));
        }
        resolverCursor.close(); //we no longer need the resolver
        List<Uri> toRet = new ArrayList<>();
        for (int id : ids) {
            toRet.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id + ""));
        }
        return Lists.reverse(toRet);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The spinner belongs to the activity, so its listener goes with this fragment's views.
        mediaSpinner.setOnItemSelectedListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Contract the host activity must fulfil, checked in onAttach: setToolbarTitle receives the
     * spinner label and onSelectPostItems receives the chosen URIs.
     */
    public interface OnFragmentInteractionListener {
        void clickOnNext();

        void setToolbarTitle(String title);

        void onSelectPostItems(List<Uri> uris);
    }
}

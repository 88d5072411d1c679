/*
 * Stand-in for com.firebaseui:firebase-ui-storage (not served): FirebaseImageLoader, the Glide
 * ModelLoader that loads a StorageReference, here by reading the stored object's file.
 */
package com.firebase.ui.storage.images;

import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.StorageReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseImageLoader implements ModelLoader<StorageReference, InputStream> {

    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {

        @NonNull
        @Override
        public ModelLoader<StorageReference, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
            return new FirebaseImageLoader();
        }

        @Override
        public void teardown() {
            // holds nothing
        }
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull StorageReference reference, int width,
                                               int height, @NonNull Options options) {
        // cached by path, as the real loader does
        return new LoadData<>(new ObjectKey(reference.getPath()), new StoredFileFetcher(reference));
    }

    @Override
    public boolean handles(@NonNull StorageReference reference) {
        return true;
    }

    private static class StoredFileFetcher implements DataFetcher<InputStream> {

        private final StorageReference reference;
        private InputStream stream;

        StoredFileFetcher(StorageReference reference) {
            this.reference = reference;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                // This stub opens the stored file synchronously on the calling thread, while the
                // library downloads through StorageReference.getStream and reports from that
                // task's listeners.
                stream = new FileInputStream(reference.storedFile());
                callback.onDataReady(stream);
            } catch (IOException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            if (stream == null) return;
            try {
                stream.close();
            } catch (IOException ignored) {
                // already done with it
            }
        }

        /**
         * The library's fetcher cancels its in-progress stream download here; this stub does
         * nothing.
         */
        @Override
        public void cancel() {
            // a local file read is not interrupted
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}

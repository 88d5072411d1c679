/*
 * Stand-in for com.google.firebase:firebase-storage (not served): StorageMetadata, the content
 * type and custom key/value pairs sent along with an upload.
 */
package com.google.firebase.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the content type and custom pairs but, unlike the Firebase class, has no getters, so
 * neither can be read back.
 */
public class StorageMetadata {

    private final String contentType;
    private final Map<String, String> customMetadata;

    private StorageMetadata(String contentType, Map<String, String> customMetadata) {
        this.contentType = contentType;
        this.customMetadata = customMetadata;
    }

    public static class Builder {

        private String contentType;
        private final Map<String, String> customMetadata = new HashMap<>();

        @NonNull
        public Builder setContentType(@Nullable String contentType) {
            this.contentType = contentType;
            return this;
        }

        @NonNull
        public Builder setCustomMetadata(@NonNull String key, @Nullable String value) {
            customMetadata.put(key, value);
            return this;
        }

        @NonNull
        public StorageMetadata build() {
            return new StorageMetadata(contentType, new HashMap<>(customMetadata));
        }
    }
}

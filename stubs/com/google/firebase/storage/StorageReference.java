/*
 * Stand-in for com.google.firebase:firebase-storage (not served): StorageReference, a path in the
 * bucket, whose object is a file under FirebaseStorage's folder. Uploads and reads happen at
 * once; their tasks complete on the main looper.
 */
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private static final String NOT_FOUND = "Object does not exist at location.";

    private final FirebaseStorage storage;
    /** Without leading or trailing slash; "" for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; slashes in the child path make deeper levels. */
    @NonNull
    public StorageReference child(@NonNull String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    /** The path from the bucket root, starting with "/". */
    @NonNull
    public String getPath() {
        return "/" + path;
    }

    /**
     * Copies the file or content Uri into the bucket, replacing what was there. The metadata is
     * not kept: nothing here reads it back.
     */
    @NonNull
    public UploadTask putFile(@NonNull Uri uri, @NonNull StorageMetadata metadata) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        // Unlike the library, which uploads in the background, the copy runs on the calling thread
        // before putFile returns; only completion is posted.
        try (InputStream in = open(uri)) {
            File file = storedFile();
            File parent = file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            post(() -> source.setResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            post(() -> source.setException(new FirebaseException("Upload of " + uri + " failed", e)));
        }
        return new UploadTask(source.getTask());
    }

    /** The stored object's bytes; fails if it is missing or larger than the limit. */
    @NonNull
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        File file = storedFile();
        if (!file.isFile()) {
            // Failures are plain FirebaseException here, not StorageException with a code such as
            // ERROR_OBJECT_NOT_FOUND.
            post(() -> source.setException(new FirebaseException(NOT_FOUND)));
        } else if (file.length() > maxDownloadSizeBytes) {
            post(() -> source.setException(
                    new FirebaseException("the maximum allowed buffer size was exceeded.")));
        } else {
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                byte[] bytes = out.toByteArray();
                post(() -> source.setResult(bytes));
            } catch (IOException e) {
                post(() -> source.setException(new FirebaseException("Download failed", e)));
            }
        }
        return source.getTask();
    }

    /** A file: Uri of the stored object; fails if it is missing. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = storedFile();
        if (file.isFile()) {
            Uri uri = Uri.fromFile(file);
            post(() -> source.setResult(uri));
        } else {
            post(() -> source.setException(new FirebaseException(NOT_FOUND)));
        }
        return source.getTask();
    }

    /** Where the object lives on this machine; read by the FirebaseImageLoader stand-in. */
    @NonNull
    public File storedFile() {
        return storage.fileAt(path);
    }

    private static InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) return new FileInputStream(uri.getPath());
        Context context = FirebaseStorage.context();
        if (context == null) throw new FileNotFoundException("No Context to open " + uri);
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException("Cannot open " + uri);
        return in;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && path.equals(((StorageReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}

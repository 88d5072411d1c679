package com.zenvozo.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Files the app writes to its cache before uploading them.
 */
public final class FileUtil {

    private static final String TAG = "FileUtil";

    /** Longest side, in pixels, of an image after resizing. */
    private static final int MAX_IMAGE_SIDE = 1920;
    /** Compressed images are brought under this many bytes where the quality floor allows. */
    private static final int MAX_IMAGE_BYTES = 1024 * 1024;
    /**
     * Quality falls in steps of 10, from 90 through 80, 70 and 60 to 50, so there are at most five
     * compressions.
     */
    private static final int START_QUALITY = 90;
    private static final int MIN_QUALITY = 50;

    private FileUtil() {
    }

    /**
     * Writes the JSON object as UTF-8 text to a new .json file in the app's cache directory.
     *
     * @return the file written, or null if it could not be written
     */
    public static File saveToFile(Context context, JsonObject jsonObject) {
        File file = new File(context.getCacheDir(), "post_" + System.currentTimeMillis() + ".json");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(jsonObject.toString());
        } catch (IOException e) {
            Log.e(TAG, "Unable to save json to " + file, e);
            // The partly written file is removed, so null never leaves a half file behind.
            file.delete();
            return null;
        }
        return file;
    }

    /**
     * Reads the image behind the Uri, scales it down so its longest side is at most
     * {@value #MAX_IMAGE_SIDE} px and stores it as JPEG in the cache directory under fileName,
     * lowering the quality step by step until it is under about 1 MB.
     *
     * @return absolute path of the written file
     * @throws IOException if the image cannot be read, decoded or written
     */
    public static String resizeAndCompressImageBeforeSend(Context context, Uri imageUri, String fileName)
            throws IOException {
        // First pass reads only the dimensions to choose a sample size.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; no pixels are decoded.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(context, imageUri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // A stream that is not an image leaves the sizes at -1.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not a readable image: " + imageUri);
        }

        int sampleSize = 1;
        // The sample size doubles while halving again still leaves at least MAX_IMAGE_SIDE. A 5000
        // px side gives 2, decoding at 2500 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_IMAGE_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        // The first stream was used up by the bounds pass, so the image is opened again.
        try (InputStream in = open(context, imageUri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Unable to decode image: " + imageUri);
        }

        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_IMAGE_SIDE) {
            // This is the exact fit after sampling: 2500 x 1875 becomes 1920 x 1440.
            float scale = (float) MAX_IMAGE_SIDE / longest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap can return the same bitmap, which must then not be recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = START_QUALITY;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        // The loop stops at quality 50 even if the JPEG is still over MAX_IMAGE_BYTES, so the file
        // can end up larger.
        while (bytes.size() > MAX_IMAGE_BYTES && quality > MIN_QUALITY) {
            quality -= 10;
            // Reset so the size measured is only this attempt's output.
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        // The bytes already hold the JPEG, so the bitmap is no longer needed.
        bitmap.recycle();

        // A cache file with the same name is overwritten.
        File out = new File(context.getCacheDir(), fileName);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bytes.writeTo(stream);
        }
        return out.getAbsolutePath();
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null, which is turned into an IOException like the other read
        // failures.
        if (in == null) {
            throw new IOException("Unable to open " + uri);
        }
        return in;
    }
}

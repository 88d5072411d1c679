package com.zenvozo.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.util.Locale;

/**
 * Works out what kind of content a Uri points to.
 */
public final class IdentityConverter {

    private IdentityConverter() {
    }

    /**
     * MIME type of the content behind a Uri, such as "image/jpeg" or "video/mp4".
     * content:// Uris are asked of their provider; other Uris (file://, plain paths) are judged by
     * their file extension.
     *
     * @return the MIME type, or null when it cannot be told
     */
    public static String getMimeType(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        // The provider's answer wins; when it has none, the extension is tried as for any other
        // Uri.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String type = context.getContentResolver().getType(uri);
            if (type != null) {
                return type;
            }
        }
        // The last segment keeps a dot in a directory or host name from being read as the
        // extension. A Uri with no path is judged by its whole string.
        String path = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
        // getFileExtensionFromUrl gives nothing for names with characters such as spaces, so the
        // name is encoded first, keeping "/" and ".".
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(path, "/."));
        if (extension == null || extension.isEmpty()) {
            // Fallback for names still not accepted: everything after the last dot, e.g.
            // "clip.final.MP4" gives "MP4".
            int dot = path.lastIndexOf('.');
            extension = dot >= 0 ? path.substring(dot + 1) : "";
        }
        if (extension.isEmpty()) {
            return null;
        }
        // Locale.US makes lowercasing the same on every device, whatever its language.
        extension = extension.toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            // The JDK's own table is asked when Android's map has no entry.
            type = URLConnection.guessContentTypeFromName("file." + extension);
        }
        return type;
    }
}

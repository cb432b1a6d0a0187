/*
 * Fetches one URL over HTTP into a file: the status and MIME type are checked first, then the body
 * is copied in 8 KB reads to a temporary sibling file while a listener hears progress and can
 * cancel, and only a complete copy is renamed into place. The complete flag, set last, decides in
 * the inner finally whether the temporary file is deleted, and the connection is always
 * disconnected.
 */
package com.mivorio.dev614087.app989456;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download of one file. The body is written beside the target with TEMP_SUFFIX and renamed
 * to the target once complete, so a cancelled or failed download leaves no file behind.
 */
public final class DownloadUtils {

    static final String TEMP_SUFFIX = ".tmp";

    /** Told of the bytes read so far every chunk and at the end; returning true cancels. */
    public interface ProgressListener {
        int getChunkSize();

        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Throws IOException for a failed fetch, an answer other than 200, or a MIME type listed in
     * unacceptableMimeTypes (for example an HTML page in place of audio).
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Only the part before any parameters counts, lower-cased: "Text/HTML;
                // charset=UTF-8" becomes "text/html".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // An unknown length, which getContentLength gives as -1, is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File temp = new File(file.getPath() + TEMP_SUFFIX);
            boolean complete = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long reported = 0;
                    boolean cancelled = false;
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        // Progress is reported once at least a chunk has arrived since the last
                        // report: with a chunk size of 65536 and full 8192-byte reads, that is
                        // every eighth read.
                        if (bytes - reported >= listener.getChunkSize()) {
                            reported = bytes;
                            cancelled = listener.onProgress(bytes);
                        }
                    }
                    // A last report with the final count always follows the copy; true from it
                    // also cancels, so a cancel at the very end still discards the file.
                    complete = !cancelled && !listener.onProgress(bytes);
                } finally {
                    out.close();
                }
                if (complete && !temp.renameTo(file)) {
                    // Cleared before the throw so that the finally below deletes the temporary
                    // file.
                    complete = false;
                    throw new IOException("Unable to write " + file);
                }
            } finally {
                in.close();
                if (!complete) {
                    temp.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

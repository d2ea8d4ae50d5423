/*
 * Opens checked HTTP connections and streams response bodies to disk. openConnection comes first:
 * it rejects non-HTTP URLs and non-2xx answers. hasUnacceptableContentType then inspects the
 * connection it returns, and downloadToFile reads and disconnects it. A DownloadListener supplies
 * the buffer size, learns the total length and can stop a download between chunks.
 */
package com.dalvitix.americangospelmusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for FileDownloader and StreamInfoTask. Every failure is an IOException.
 */
public class HttpUtils {
    /**
     * Called on the thread running downloadToFile: setTotalBytes once, getBufferSize once, then
     * onProgress after each chunk.
     */
    public interface DownloadListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Gets the bytes read so far; returns true to stop the transfer.
         */
        boolean onProgress(long currentBytes);
    }

    /**
     * Connects to spec and checks the answer: anything but a 2xx response throws, so a returned
     * connection always has a body to read. acceptHeader and userAgent are sent when not null.
     */
    public static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(spec).openConnection();
        // A non-HTTP URL, such as file:, fails here instead of at the cast.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + spec);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request, so the headers above must be set before it.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            // Disconnected here because the caller never receives this connection.
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /**
     * True when the response's media type, without parameters and in any case, is one of types.
     * A response without a type is acceptable.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html" before comparing, so a type of
        // "text/html" matches it.
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && contentType.equals(type.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body into file. The total (0 when unknown) goes to the listener first; then the
     * body is read in chunks of the listener's buffer size, reporting the bytes so far after each.
     * The data goes to a ".part" file that only replaces file once complete (all of a known length);
     * when the listener stops the transfer, or on failure, the part file is removed and file is left
     * as it was.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener)
            throws IOException {
        // getContentLengthLong gives -1 for an unknown length; that is reported as 0 and turns off
        // the length check below.
        long total = connection.getContentLengthLong();
        listener.setTotalBytes(total > 0 ? total : 0);
        byte[] buffer = new byte[listener.getBufferSize()];
        // Writing to a side file keeps any earlier copy of file untouched until the new data is
        // whole.
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            long bytes = 0;
            boolean stopped = false;
            int count = 0;
            while (!stopped && count >= 0) {
                int filled = 0;
                // Fills the whole buffer unless the stream ends. With a 4096-byte buffer and a
                // 10000-byte body, onProgress sees 4096, 8192 and 10000. An 8192-byte body ends
                // with a second 8192 after an empty read. getBufferSize must be positive, or the
                // loop never ends.
                while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                    filled += count;
                }
                out.write(buffer, 0, filled);
                bytes += filled;
                stopped = listener.onProgress(bytes);
            }
            // A stop asked for by the listener is no failure, but a normal end short of a known
            // length is.
            if (!stopped && total > 0 && bytes != total) {
                throw new IOException("Incomplete download: " + bytes + " of " + total + " bytes.");
            }
            // Set last inside the try, so an exception or a stop leaves complete false and the
            // finally removes the part file.
            complete = !stopped;
        } finally {
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
        // When the rename fails the part file is removed too, so no .part file outlives the call.
        if (complete && !part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}

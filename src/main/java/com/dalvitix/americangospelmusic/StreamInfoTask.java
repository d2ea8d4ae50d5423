/*
 * Fetches the /7.html status page from the stream's server on the AsyncTask worker thread and
 * reads the whole body as UTF-8. It then turns the body's comma-separated line into a
 * StreamMetadata holding the listener counts, status, bitrate and song title. A network failure or
 * a page of an unexpected shape gives the shared empty instance, which a listener can recognise by
 * reference.
 */
package com.dalvitix.americangospelmusic;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the figures of a SHOUTCAST (v1) server from its /7.html page, on the host and port of the
 * stream's URL.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    public StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uri) {
        try {
            // The server sends the stream itself unless the client looks like a browser.
            HttpURLConnection connection = HttpUtils.openConnection(new URL(new URL(uri[0]), "/7.html").toString(),
                    null, "Mozilla/5.0", 10000, 10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The whole body is buffered before parsing, because the title may only be
                // complete once the last bytes arrive.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return parse(body.toString("UTF-8"));
            } finally {
                // Runs after the stream has been closed, and also when reading fails, so the
                // connection is never left open.
                connection.disconnect();
            }
        } catch (IOException e) {
            // No server answered, so there is nothing to show but the item itself.
            return StreamMetadata.empty();
        }
    }

    /**
     * The page body reads "current,status,peak,max,unique,bitrate,song title"; the title may hold
     * commas and HTML entities. Anything else gives the empty metadata.
     */
    static StreamMetadata parse(String html) {
        // fromHtml strips tags and decodes entities before the split, and the limit of 7 keeps any
        // commas in the title inside fields[6]. Example: "12,1,40,100,9,128,Song, Part 2" gives
        // current 12, status 1, peak 40, max 100, unique 9, bitrate 128 and title "Song, Part 2".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        // Fewer than seven fields, as on an error page, means the body is not a status line.
        if (fields.length < 7) return StreamMetadata.empty();
        StreamMetadata metadata = new StreamMetadata(fields[6]);
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
        return metadata;
    }
}

/*
 * Reads the title tag of a remote audio file with MediaMetadataRetriever on the AsyncTask worker
 * thread, and returns the shared empty metadata when the source cannot be opened.
 */
package com.dalvitix.americangospelmusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title tag of a file on a server. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read; passing a header map picks the overload of setDataSource
            // that takes a network URL.
            retriever.setDataSource(uri[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            // The file could not be reached or read.
            return StreamMetadata.empty();
        } finally {
            try {
                // Runs on every path, so the retriever's native resources are freed after a
                // failure too.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

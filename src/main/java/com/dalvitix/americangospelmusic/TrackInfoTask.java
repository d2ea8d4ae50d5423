/*
 * Base for track lookups run as an AsyncTask taking parameters of type P and producing a
 * StreamMetadata. Subclasses supply doInBackground and may use readTitle with a
 * MediaMetadataRetriever they have set up. This class passes the result to the listener.
 */
package com.dalvitix.americangospelmusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's information in the background and hands it to its listener on the main
 * thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    public interface Listener {
        void onComplete(StreamMetadata result);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // AsyncTask calls this on the main thread, and only when the task was not cancelled. The
        // listener is called without a check, so it must be non-null.
        listener.onComplete(result);
    }

    /** The title tag of the retriever's source, or the empty metadata when it has none. */
    static StreamMetadata readTitle(MediaMetadataRetriever retriever) {
        // extractMetadata returns null when the source has no title tag.
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null ? new StreamMetadata(title) : StreamMetadata.empty();
    }
}

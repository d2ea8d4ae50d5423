/*
 * Reads the title from a bundled audio asset on the task's background thread. It passes the
 * asset's offset and length, so only that slice of the packed file is read, and it gives an empty
 * result when the retriever fails.
 */
package com.dalvitix.americangospelmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the title tag of a bundled asset; the descriptor is closed when done. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd[0].getFileDescriptor(), afd[0].getStartOffset(), afd[0].getLength());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure of the retriever, such as an unreadable source, yields an empty
            // result instead of failing the task.
            return StreamMetadata.empty();
        } finally {
            try {
                retriever.release();
                afd[0].close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Runs on the IntentService worker thread. Each start first puts the service in the foreground;
 * onHandleIntent then looks up the map AudioCacheService registered under the filename, writes it
 * through writeMap and answers through AudioCacheLoader.answer. The updater also calls writeMap,
 * which is why the method locks on the class rather than on an instance.
 */
package com.dalvitix.americangospelmusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files and answers
 * SAVED once the file is complete; no registered map or a failed write answers ERROR. Started as
 * a foreground service, so every start puts up a notification.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.dalvitix.americangospelmusic.extra.FILENAME";
    private static final String BROADCAST_SAVED =
            "com.dalvitix.americangospelmusic.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.dalvitix.americangospelmusic.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.dalvitix.americangospelmusic.AudioCacheSaver.broadcast.ERROR";
    // Not R.id.audio_download_notification, which AudioCacheService shows and removes itself.
    private static final int NOTIFICATION_ID = 0x5a7e;

    /**
     * Set on the main thread by onDestroy and read on the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start before the request is queued, so the notification is up while the
        // write runs.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // With no map found, the result stays ERROR.
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                if (destroyed) {
                    result = BROADCAST_CANCELLED;
                } else {
                    writeMap(this, filename, map);
                    result = BROADCAST_SAVED;
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        AudioCacheLoader.answer(this, result, intent);
    }

    /**
     * Replaces the private file as a whole; a failed write leaves the old file. One write at a
     * time, since the updater may write the same file.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // The class lock serialises this write with the updater's, which runs in a separate
        // service on its own thread.
        synchronized (AudioCacheSaver.class) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            // startWrite writes to a new file, and finishWrite makes it the real file only after
            // the whole map is written.
            FileOutputStream stream = file.startWrite();
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                map.write(out);
                // Pushes the buffered bytes into the stream before finishWrite syncs and closes
                // it; without this the tail of the data could stay in the buffer.
                out.flush();
                file.finishWrite(stream);
            } catch (IOException e) {
                // failWrite discards the partial file, and the rethrown exception reaches
                // onHandleIntent, which answers ERROR.
                file.failWrite(stream);
                throw e;
            }
        }
    }

    static Notification buildNotification(Context context) {
        // Uses the "audio_cache" channel and is ongoing, so it cannot be swiped away while the
        // write runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}

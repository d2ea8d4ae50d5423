/*
 * Runs on the IntentService worker thread after a foreground start. onHandleIntent checks the
 * action and the three extras, then finds the map to change: the registered one, else the file's
 * content, else a new map. It marks the key as downloaded with its path and status and writes the
 * whole map back with AudioCacheSaver.writeMap. Using the registered map when there is one keeps
 * the in-memory and stored copies in agreement.
 */
package com.dalvitix.americangospelmusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: entry KEY becomes
 * downloaded to PATH in file AUDIO_CACHE_FILENAME (the registered map of that name if there is
 * one, else the file's content, else a new map), and the file is written back. Answers SAVED, or
 * ERROR, with every extra of the request, so AUTOPLAY and AUTOPLAY_INTENT pass through. Started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.dalvitix.americangospelmusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED =
            "com.dalvitix.americangospelmusic.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.dalvitix.americangospelmusic.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.dalvitix.americangospelmusic.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.dalvitix.americangospelmusic.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dalvitix.americangospelmusic.extra.KEY";
    private static final String EXTRA_PATH = "com.dalvitix.americangospelmusic.extra.PATH";
    // Distinct from the saver's and from R.id.audio_download_notification.
    private static final int NOTIFICATION_ID = 0x5a7f;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shows the saver's notification content under its own ID, so both services can be in the
        // foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        // Any other action, or an empty filename, key or path, skips the work and answers ERROR.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0 &&
                key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readMap(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Checked after loading, so a service destroyed during the read writes nothing.
                if (destroyed) {
                    result = BROADCAST_CANCELLED;
                } else {
                    // The downloaded flag and path are set before the status, so a status listener
                    // on a registered map already sees the finished entry.
                    map.setDownloaded(key, true);
                    map.setPath(key, path);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    AudioCacheSaver.writeMap(this, filename, map);
                    result = BROADCAST_SAVED;
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        AudioCacheLoader.answer(this, result, intent);
    }
}

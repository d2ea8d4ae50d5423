/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the named
 * file through readMap, registers the map with AudioCacheService unless the service was destroyed
 * meanwhile, and sends the result back through answer. The saver and updater reuse answer and
 * readMap, so all three report results and read files the same way.
 */
package com.dalvitix.americangospelmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map, registers it under
 * that name and answers LOADED; a missing file answers FILE_NOT_FOUND, a bad one ERROR. The
 * answer carries every extra of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.dalvitix.americangospelmusic.extra.FILENAME";
    private static final String BROADCAST_LOADED =
            "com.dalvitix.americangospelmusic.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.dalvitix.americangospelmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED =
            "com.dalvitix.americangospelmusic.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.dalvitix.americangospelmusic.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set by onDestroy on the main thread and read on the worker thread; volatile so the worker
     * sees the change.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as ERROR, so a missing or empty filename and an I/O or format failure all answer
        // ERROR.
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap map = readMap(this, filename);
                // A map read after the service was destroyed is dropped rather than registered,
                // and CANCELLED is answered.
                if (destroyed) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        answer(this, result, intent);
    }

    /** Sends the result of a cache-file request, with every extra of the request. */
    static void answer(Context context, String result, Intent request) {
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the answer to its request, for example
        // by FILENAME.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * Throws FileNotFoundException when the private file does not exist.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // AtomicFile.openRead reads the last completed write, and try-with-resources closes the
        // stream even when parsing throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()))) {
            return AudioCacheMap.read(in);
        }
    }
}

/*
 * Runs an Android service that keeps a map of audio cache entries keyed by URI. It starts separate
 * helper services to download files, save the map to a named cache file, load it back, and record
 * downloads in other cache files, and it learns their outcomes through local broadcasts handled by
 * four inner receivers. Intents sent to onStartCommand choose the work. startDownload puts the
 * service in the foreground with a progress notification and counts active downloads and pending
 * keys, and finishDownload leaves the foreground when that count reaches zero. lastChangeTime
 * against lastSaveTime decides whether the map needs saving, and a static registry maps cache file
 * names to map instances so switchCache and mergeAndDelete can reuse or merge them.
 */
package com.dalvitix.americangospelmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through ServiceBinder, and started clients drive it with
 * action intents. Every map change is reported again as a local broadcast for the rest of the app.
 */
public class AudioCacheService extends Service implements CacheController {
    public AudioCacheService() {
    }

    //region ---- ATTRIBUTES ----
    String currentFile = "";
    /**
     * Cache file a saver was last started for; empty means no save is being tracked. startSaver
     * skips a second save of this same name, and the saver receiver ignores replies whose file
     * name differs.
     */
    private String savingFile;
    /**
     * Cache file a loader was last started for; empty means none. startLoader skips a repeat load
     * of this name, and cancel, not-found and error replies are only handled when they match it.
     */
    private String loadingFile;
    /**
     * File to load after the running save ends; every saver outcome starts its loader and clears
     * it, and startLoader clears it when it loads that name directly.
     */
    private String queuedFile = "";
    /**
     * Keys whose download was started or announced and has not yet ended. addPending creates the
     * set lazily and removePending sets it back to null when it empties, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground; each startDownload call for a key
     * not already pending adds one, and finishDownload subtracts one and never lets it go below
     * zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock time of the last status change or load; compared with lastSaveTime by isDirty.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported success, not its end time.
     */
    private long lastSaveTime;
    /**
     * Taken when startSaver launches a save and copied to lastSaveTime only when that save reports
     * success.
     */
    private long saveStartTime;

    /**
     * Turns the map's delete results into a deleted broadcast, or into an error broadcast whose
     * message carries the file path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * The map currently served; switchCache and mergeAndDelete replace it and onDestroy sets it to
     * null, which is why the accessors below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Installed as the status listener of every map this service adopts. Stamping lastChangeTime
     * here makes the map dirty, so the next saveIfChanged writes it.
     */
    private CacheController.StatusListener mapStatusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fileName, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Optional extra observer, called after the status broadcast only when it is not null.
     */
    private CacheController.StatusListener statusListener;

    /**
     * Static, so the registry outlives a single service instance; created lazily as a
     * ConcurrentHashMap by registerCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returning true asks Android to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the notification channel, the current map and the four broadcast receivers. Each
     * receiver is registered only while its field is null, and onDestroy unregisters it and sets
     * the field back to null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // NOTE: For Android O and above, We need to setup a notification channel to be able to display a notification.
        // API v26 notification channels were introduced in API 26, so don't call this for lower APIs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id passed to the builder in
            // getNotificationBuilder, or the download notification has no channel on Android O and
            // later.
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; this replaces it only when it is null or the
        // shared EMPTY instance, so a populated map is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this link, status changes in the map would not mark it dirty or be broadcast.
        cacheMap.statusListener = mapStatusListener;

        // All four receivers register with LocalBroadcastManager, so only broadcasts sent inside
        // this process reach them.
        if (downloaderReceiver == null) {
            // NOTE: Listen for broadcasts from the FileDownloader
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            // An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists
            // that category too.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // NOTE: Listen for broadcasts from the AudioCacheSaver
            IntentFilter intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilter.addAction(SAVER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh receiver starts with no save tracked.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // NOTE: Listen for broadcasts from the AudioCacheLoader
            IntentFilter intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            intentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(LOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // NOTE: Listen for broadcasts from the AudioCacheUpdater
            IntentFilter intentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            intentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            intentFilter.addAction(UPDATER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }


    /**
     * Returns START_NOT_STICKY, so if the process is killed Android does not restart the service
     * with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // ACTION_START only makes sure the service is running and its receivers are registered.
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to currentFile; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With onlyIfChanged true and no change since the last successful save, no save
            // starts; for example, lastChangeTime 500 and lastSaveTime 800 skip the save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isDirty()) {
                startSave(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; an empty name after it makes startLoader do nothing.
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // overwrite only bypasses the already-in-cache check in startDownload; autoPlay and
            // its PendingIntent travel with the download and are fired when it finishes.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(url, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // The URI extra is the map key of the entry whose file is deleted.
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the current map to currentFile only when isDirty is true.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, cacheMap);
        }
    }

    final void startSave(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Saves are skipped for an empty name, a null map, or the name already being saved.
     * Registering the map first keeps it in the static registry under that name while the saver
     * runs.
     */
    private void startSaver(String fileName, AudioCacheMap saveMap) {
        if (fileName != null && fileName.length() > 0 &&
                saveMap != null && !fileName.equals(savingFile)) {
            Intent saverIntent = new Intent(
                    this,
                    AudioCacheSaver.class);

            registerCacheMap(fileName, saveMap);
            saverIntent.putExtra(EXTRA_FILENAME, fileName);
            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat starts a foreground service on Android O and later and a plain service
            // before that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts a loader for a non-empty name that is not already loading; the reply arrives in
     * AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loaderIntent = new Intent(
                    this,
                    AudioCacheLoader.class);

            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(loaderIntent);
            // Loading the queued file directly means the saver receiver must not start it again
            // later.
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * A null map removes the name from the registry, and an empty or null name is ignored.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any map was registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        AudioCacheMap result = null;

        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(fileName);
        }

        return result;
    }

    /**
     * With no map registered for the file, it starts from a new empty map, registers it and starts
     * a loader to fill it. Otherwise it adopts the registered map, moves both listeners to it and,
     * when merge is true and the maps differ, merges the current map's entries into it.
     * currentFile changes in both cases.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap newMap = findCacheMap(fileName);

        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = mapStatusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }

        currentFile = fileName;

    }

    /**
     * Example: a change at 1000 after a save that started at 900 is dirty; once a save started at
     * 1200 succeeds, lastSaveTime becomes 1200 and the map is clean until the next change.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Same as startDownload without overwrite or autoplay.
     */
    public final boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Built on first use with the "audio_cache" channel as an ongoing, silent-after-first-alert
     * notification; callers set the content text and progress on the shared builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Create the download notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, its file is already stored and present, or the
     * download service was started. Returns false when there is no map, the URI is empty, or
     * storage is unavailable.
     */
    public final boolean startDownload(
            String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        Intent downloadServiceIntent;

        // A second request for a pending key changes nothing, so the counter is not raised twice
        // for one download.
        if (isPending(uri)) {
            result = true;
        } else {
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter and the foreground state are set before any check; the finishDownload
            // call at the end undoes them when nothing was started.
            activeDownloads++;
            // Uses the same notification id as the progress updates in FileDownloaderReceiver, so
            // those updates replace this notification.
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null && uri != null && uri.length() > 0) {
                boolean needDownload = true;
                // If an entry records a path but the file is gone, needDownload stays true and the
                // file is downloaded again.
                if (!overwrite && cacheMap.isStored(uri)) {
                    String toPath = cacheMap.getPath(uri);
                    if (new File(toPath).exists()) {
                        needDownload = false;
                        // An existing file only gets its status set to READY and an
                        // ALREADY_IN_CACHE broadcast; no download is started.
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FROM_URI, uri);
                        intent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }

                if (needDownload) {
                    if (StorageChecker.isAvailable()) {
                        result = true;

                        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                        // Creates the cache directory if needed before a path inside it is made
                        // and stored on the entry.
                        new File(cacheMap.getDirectory()).mkdirs();
                        String filePath = cacheMap.createPath(uri);
                        cacheMap.setPath(uri, filePath);

                        downloadServiceIntent = new Intent(this, FileDownloader.class);

                        downloadServiceIntent.putExtra(EXTRA_FROM_URI, uri);
                        // The path is read back from the map, so the downloader gets the value the
                        // map stored.
                        String toPath = cacheMap.getPath(uri);
                        downloadServiceIntent.putExtra(EXTRA_TO_PATH, toPath);
                        downloadServiceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        downloadServiceIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                        // Passes the cache file that is current now; the receiver compares it with
                        // currentFile when the download ends to tell whether the same cache is
                        // still active.
                        downloadServiceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                        downloadServiceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            downloadServiceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                        }
                        // The downloader always gets overwrite false; the request's overwrite flag
                        // only decides whether the in-cache check above runs.
                        downloadServiceIntent.putExtra(EXTRA_OVERWRITE, false);
                        // A response typed text/html is listed as unacceptable for this audio
                        // download.
                        ArrayList<String> invalidMimeTypes = new ArrayList<>();
                        invalidMimeTypes.add("text/html");
                        downloadServiceIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                                invalidMimeTypes);
                        startService(downloadServiceIntent);
                        // Marked pending only after the service start, so the check below keeps
                        // the counter raised only for a started download.
                        addPending(uri);
                    } else {
                        result = false;
                    }
                }
            } else {
                result = false;
            }
            // Only a started download is left pending; any other outcome lowers the counter again.
            if (!isPending(uri)) {
                finishDownload();
            }
        }
        return result;
    }


    /**
     * Returns true once the entry is stored and storage is available, before any file is removed.
     * When the file exists, the deletion runs through FileDeleter and its result arrives later as
     * a deleted or error broadcast. When the file is already missing, the entry is reset at once
     * with no broadcast. An empty path still returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean result;

        if (cacheMap == null || uri == null || uri.length() == 0 || !StorageChecker.isAvailable() ||
                !cacheMap.isStored(uri)) {
            result = false;
        } else {
            result = true;
            final String path = cacheMap.getPath(uri);
            // Captures the map current at call time, so the callback updates that map even if
            // cacheMap is switched before the deletion finishes.
            final AudioCacheMap map = cacheMap;
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(
                                        uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
        }

        return result;
    }

    //endregion


    //region  ---- PROPERTIES ----

    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() once onDestroy has cleared the map.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        return cacheMap != null ? cacheMap.hasEntry(key) : false;
    }

    public final boolean isStored(String key) {
        return cacheMap != null ? cacheMap.isStored(key) : false;
    }

    /**
     * Setters do nothing when no map is held.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final String getPath(String key) {
        // Returns an empty string when no map is held.
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    //endregion


    //region ---- EVENTS ----

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's reply to that save is
        // not handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because startSaver needs the map and registers it
        // under currentFile.
        saveIfChanged();

        if (cacheMap != null) {
            // The map can stay in the static registry, so its listeners are removed to stop it
            // calling into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    //endregion


    //region ---- METHODS ----
    final void broadcastDownloaded(String key, String path) {
        // Every broadcast helper builds an intent from an action, CATEGORY_DEFAULT and extras, and
        // sends it through LocalBroadcastManager, so only this process receives it.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name; a receiver can turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty subject and no message extra, unlike broadcastErrorMessage.
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the boolean "notfound_" plus the file name in the private "AudioCacheService"
     * preferences; apply writes it asynchronously. Empty or null names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Used for a loaded file other than the current one. Its registered map takes the current
     * map's entries, becomes the current map and is registered under currentFile. The loaded file
     * is then deleted, marked not found and dropped from the registry. Returns true only when a
     * map was registered for the name. Example: current "a" and loaded "b" leave b's merged map
     * serving "a" and file "b" deleted.
     */
    private boolean mergeAndDelete(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap newMap = findCacheMap(filename);
            if (newMap != null) {
                if (newMap != null) {
                    newMap.deleteListener = mapListener;
                    newMap.statusListener = mapStatusListener;
                    if (newMap != cacheMap && cacheMap != null) {
                        newMap.merge(cacheMap);
                    }
                    cacheMap = newMap;

                    registerCacheMap(currentFile, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File fileToDelete = getFileStreamPath(filename);
                String fullPath = fileToDelete.getAbsolutePath();
                if (fileToDelete.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // result is not used
                        }
                    }).execute(fullPath);
                }
                // True even when the file was already missing or its deletion later fails.
                result = true;

                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
            }
        }
        return result;
    }

    /**
     * A missing key or a null set leaves things unchanged.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with two downloads, the first finish leaves 1 and keeps the notification; the
     * second brings it to 0, saves a dirty map and leaves the foreground.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            // Extra calls cannot push the counter below zero, so the next startDownload counts
            // from zero again.
            activeDownloads = 0;
            saveIfChanged();
            // Passing true also removes the download notification.
            stopForeground(true);
        }
    }

    /**
     * Does nothing when the cache file name, key or path is empty. Otherwise it copies every extra
     * of the downloader's intent, including the autoplay flag and PendingIntent, into the updater
     * intent, then sets the file name, key and path.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent intentData) {
        if (cacheFileName == null || cacheFileName.isEmpty()) {
            // cacheFileName was not provided, consider an error
        } else if (key == null || key.isEmpty()) {
            // key was not provided, consider an error
        } else if (path == null || path.isEmpty()) {
            // path was not provided, consider an error
        } else {
            // Start the updater
            Intent updaterIntent = new Intent(
                    UPDATER_ACTION_SET_DOWNLOADED,
                    null, getApplicationContext(), AudioCacheUpdater.class);

            if (intentData != null) {
                updaterIntent.putExtras(intentData.getExtras());
            }
            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
            updaterIntent.putExtra(EXTRA_KEY, key);
            updaterIntent.putExtra(EXTRA_PATH, path);

            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Returns the text after the last '/', or after the last backslash if there is no slash.
     * Examples: "/data/x/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", "song" stays
     * "song", and null gives "".
     */
    private static String baseName(String path) {
        String result = "";

        if (path == null) {
            result = "";
        } else {
            int idx = path.lastIndexOf('/');
            if (idx < 0) {
                idx = path.lastIndexOf('\\');
            }
            if (idx >= 0) {
                result = path.substring(idx + 1);
            } else {
                result = path;
            }
        }

        return result;
    }

    //endregion


    //  =============   RECEIVERS  ================

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Receiver fields are null while unregistered; onCreate and onDestroy keep each field in step
     * with its registration.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate, so the broadcast helpers need onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles the downloader's lifecycle for one key: downloading, downloaded, progress, cancelled
     * and error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was started while the same cache file as now was current.
            boolean currentCache = filename != null && filename.equals(currentFile);

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // A download from another cache file still updates the current map when that
                    // map holds the key.
                    if (currentCache || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Also records downloads announced by the downloader, so their later end
                        // lowers the counter through the pending check.
                        addPending(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            // A separate if instead of else-if, but each intent has one action, so only one branch
            // runs.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // Read before removePending, which would otherwise make isPending false
                        // and skip finishDownload.
                        boolean decrementDownloads = currentCache || isPending(key);
                        removePending(key);

                        broadcastDownloaded(key, path);

                        if (decrementDownloads) {
                            finishDownload();
                        }
                    }

                    // Runs even when the current map also holds the key, so the download is
                    // recorded in the cache file it was requested for.
                    if (!currentCache) {
                        // Not the current cache: let the updater record the download in its cache file
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        startUpdater(filename, key, path, intent);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(key)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long maxBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        String message = filePath != null ? baseName(filePath) : "";

                        // Replaces the foreground notification in place, showing the downloaded
                        // file's base name and the byte counts cast to int.
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) maxBytes, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(key)) {
                        // Only the status changes here; no broadcast is sent for a cancelled
                        // download.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    // The counter is only lowered for downloads belonging to the current cache
                    // or still pending, also after a switch to a map without the key.
                    if (currentCache || isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(key)) {
                        // Sends the downloader's message when there is one, otherwise the bare
                        // error broadcast.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }

                    // Same counting rule as for cancelled downloads.
                    if (currentCache || isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Every saver outcome for the tracked file clears savingFile and then starts the queued
     * loader, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A reply for a name other than savingFile, for example from a save replaced by a
                // later startSaver call, is ignored.
                if (filename != null && filename.equals(savingFile)) {
                    // Save complete: load any queued cache file. Changes made while it ran are newer
                    // than its start, so they still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime as it was, so the map stays dirty.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save also leaves the map dirty, so the next saveIfChanged tries
                    // again.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies; replies marked merge-and-delete concern files being folded into the
     * current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // A merged load only counts when mergeAndDelete found a registered map; the
                    // new change time makes the merged map dirty so it is saved later.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean deleted = mergeAndDelete(filename);
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Merge true keeps entries from the map used before the load.
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file in a merge-and-delete load is only recorded with markNotFound; no
                // error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge-and-delete loads are not reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
                        filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the updater's replies after it records a download in a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    // The downloaded broadcast is sent either way; only a pending key lowers the
                    // download counter.
                    boolean decrementDownloads = isPending(key);
                    if (decrementDownloads) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Only a key still pending lowers the counter, so a duplicate reply cannot
                    // count twice.
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    // Actions
    private static final String ACTION_START =
            "com.dalvitix.americangospelmusic.AudioCache.action.START";
    /**
     * Actions matched by onStartCommand; an unknown action is ignored and the service returns
     * START_NOT_STICKY.
     */
    private static final String ACTION_SAVE_CACHE =
            "com.dalvitix.americangospelmusic.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE =
            "com.dalvitix.americangospelmusic.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM =
            "com.dalvitix.americangospelmusic.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD =
            "com.dalvitix.americangospelmusic.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.dalvitix.americangospelmusic.AudioCache.action.DELETE";

    /**
     * Broadcasts this service sends to the rest of the app, all with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_STATUS_CHANGE =
            "com.dalvitix.americangospelmusic.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_SAVED =
            "com.dalvitix.americangospelmusic.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.dalvitix.americangospelmusic.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_LOADED =
            "com.dalvitix.americangospelmusic.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DOWNLOADED =
            "com.dalvitix.americangospelmusic.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING =
            "com.dalvitix.americangospelmusic.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DELETED =
            "com.dalvitix.americangospelmusic.AudioCache.broadcast.DELETED";
    /**
     * Sent by startDownload instead of starting a download when the file is already stored and
     * present.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE =
            "com.dalvitix.americangospelmusic.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * The same action is used by broadcastError and broadcastErrorMessage; the
     * extras differ.
     */
    private static final String BROADCAST_ERROR =
            "com.dalvitix.americangospelmusic.AudioCache.broadcast.ERROR";

    // Broadcasts from the FileDownloader
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
            "com.dalvitix.americangospelmusic.FileDownloader.broadcast.DOWNLOADED";
    /**
     * These downloader actions, and the saver, loader and updater ones below, must equal the
     * strings those services send, or the filters built in onCreate never match.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
            "com.dalvitix.americangospelmusic.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS =
            "com.dalvitix.americangospelmusic.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED =
            "com.dalvitix.americangospelmusic.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR =
            "com.dalvitix.americangospelmusic.FileDownloader.broadcast.ERROR";

    // Broadcasts from the AudioCacheSaver
    private static final String SAVER_BROADCAST_SAVED =
            "com.dalvitix.americangospelmusic.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED =
            "com.dalvitix.americangospelmusic.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR =
            "com.dalvitix.americangospelmusic.AudioCacheSaver.broadcast.ERROR";

    // Broadcasts from the AudioCacheLoader
    private static final String LOADER_BROADCAST_LOADED =
            "com.dalvitix.americangospelmusic.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
            "com.dalvitix.americangospelmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED =
            "com.dalvitix.americangospelmusic.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR =
            "com.dalvitix.americangospelmusic.AudioCacheLoader.broadcast.ERROR";

    // AudioCacheUpdater action and broadcasts
    private static final String UPDATER_ACTION_SET_DOWNLOADED =
            "com.dalvitix.americangospelmusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Replies to the SET_DOWNLOADED action started by startUpdater.
     */
    private static final String UPDATER_BROADCAST_SAVED =
            "com.dalvitix.americangospelmusic.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED =
            "com.dalvitix.americangospelmusic.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR =
            "com.dalvitix.americangospelmusic.AudioCacheUpdater.broadcast.ERROR";

    /**
     * EXTRA_FILENAME names a cache file. EXTRA_FILE carries the subject of status and error
     * broadcasts, which is the entry URI for delete and download errors and empty for the bare
     * error.
     */
    private static final String EXTRA_FILENAME =
            "com.dalvitix.americangospelmusic.extra.FILENAME";
    private static final String EXTRA_FILE =
            "com.dalvitix.americangospelmusic.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.dalvitix.americangospelmusic.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI =
            "com.dalvitix.americangospelmusic.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
            "com.dalvitix.americangospelmusic.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.dalvitix.americangospelmusic.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP =
            "com.dalvitix.americangospelmusic.extra.TIMESTAMP";
    /**
     * Read from the download request and always sent to the downloader as false.
     */
    private static final String EXTRA_OVERWRITE =
            "com.dalvitix.americangospelmusic.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY_INTENT =
            "com.dalvitix.americangospelmusic.extra.AUTOPLAY_INTENT";
    /**
     * Cache file that was current when a download was requested; compared with currentFile in
     * FileDownloaderReceiver and passed on to the updater.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.dalvitix.americangospelmusic.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY =
            "com.dalvitix.americangospelmusic.extra.AUTOPLAY";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.dalvitix.americangospelmusic.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * When true, ACTION_SAVE_CACHE saves only if isDirty reports unsaved changes.
     */
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.dalvitix.americangospelmusic.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_STATUS =
            "com.dalvitix.americangospelmusic.extra.STATUS";
    /**
     * Progress and total are read as longs with a default of 0 when missing.
     */
    private static final String EXTRA_PROGRESS_BYTES =
            "com.dalvitix.americangospelmusic.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.dalvitix.americangospelmusic.extra.TOTAL_BYTES";
    /**
     * KEY and PATH carry the entry URI and file path to and from the updater.
     */
    private static final String EXTRA_KEY =
            "com.dalvitix.americangospelmusic.extra.KEY";
    private static final String EXTRA_PATH =
            "com.dalvitix.americangospelmusic.extra.PATH";

    /**
     * Read from loader replies; true marks a load that mergeAndDelete folds into the current
     * cache.
     */
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.dalvitix.americangospelmusic.extra.MERGE_AND_DELETE";

}

/*
 * An IntentService that loads a playlist from app-private storage, expands it from string-array
 * resources and saves it back, reporting each outcome through local broadcasts. Work intents run
 * one at a time on the worker thread in onHandleIntent. Cancel intents are caught in
 * onStartCommand on the main thread, which marks the in-flight fileTask or expandTask; this is why
 * those fields are volatile. Each step records a PlaylistStatus in both the status field and
 * shared preferences, so the static query helpers can read it from another context. The loaded or
 * expanded playlist is held in the static currentPlaylist, which expand and save read, so a load
 * or setCurrentPlaylist must come before them.
 */
package com.dalvitix.americangospelmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257170_PlaylistManager extends IntentService {
    /**
     * Action names share ACTION_PREFIX, while the extras below use a different prefix, so the two
     * kinds of keys never collide.
     */
    public static final String ACTION_PREFIX = "com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process receive them.
     */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries PlaylistStatus.name(), the enum constant's name as a string, so receivers can
     * rebuild the value with valueOf.
     */
    public static final String STATUS_EXTRA = "com.dalvitix.americangospelmusic.PlaylistManager.extra.STATUS";
    public static final String FILENAME_EXTRA = "com.dalvitix.americangospelmusic.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID_EXTRA = "com.dalvitix.americangospelmusic.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns the staleness check off. If the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.dalvitix.americangospelmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA = "com.dalvitix.americangospelmusic.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.dalvitix.americangospelmusic.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dalvitix.americangospelmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.dalvitix.americangospelmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dalvitix.americangospelmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the last value setStatus wrote to preferences. broadcastError and the not-loaded
     * broadcast copy it into STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and changed from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Nothing in this class resets the flag, so once set, any later load or expand handled by the
     * same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Shared by all service instances and by callers through the static accessors. It is written
     * from the worker thread with no locking.
     */
    private static Playlist currentPlaylist;

    public Radio257170_PlaylistManager() { super("Radio257170_PlaylistManager"); }

    static void setCurrentPlaylist(Playlist plist) { currentPlaylist = plist; }

    static Playlist getCurrentPlaylist() { return currentPlaylist;  }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-flight load is marked cancelled. A file task is left alone while the service
        // status is SAVING, so a save can finish writing.
        if (status != PlaylistStatus.SAVING && fileTask != null
                && (fileTask.state == Playlist.PlaylistFile.PlaylistFileState.LOADING || fileTask.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))
            fileTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        // The expander is cancelled only while it is STARTING or EXPANDING, never after it has
        // finished.
        if (expandTask != null && (expandTask.state == Playlist.PlaylistExpander.ExpandState.EXPANDING || expandTask.state == Playlist.PlaylistExpander.ExpandState.STARTING))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent processes intents
            // in order, so a cancel queued behind a long load would only run after that load
            // ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) fileTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                if (expandTask != null) expandTask.cancel();
                // Stopping leads to onDestroy, which also marks any running tasks.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; onHandleIntent reaches it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the file is read, so isLoadingOrExpanding reports true
                // for the whole read.
                setStatus(PlaylistStatus.LOADING);

                // load the playlist from private storage
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
                // A null or empty name ends in ERROR_LOADING. For null, broadcastError leaves out
                // the filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist plist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is tested before the result, so a playlist read just before a
                // cancel is discarded. The && terms bind tighter than the ||s.
                if (cancelled || fileTask != null && fileTask.isCancelled() ||
                        expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (plist != null) {
                    if (plist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load, so any failure keeps
                        // the previous playlist.
                        currentPlaylist = plist;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, plist.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // tell callers we were unable to load by request
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist already in memory, not from a file, so a load
                // must have succeeded first.
                Playlist plist = currentPlaylist;
                if (plist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = plist.playlistId;
                // A missing extra gives resource id 0, and Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so callers must supply all four
                // ids.
                int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The flag alone is not enough: an empty filename disables the save. A null
                // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                Playlist expanded;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plist.playlistId);
                    expanded = null;
                } else {
                    expanded = expand(plist, filesId, titlesId, descriptionsId, trackTypesId);
                }
                // A cancel that arrives while the expander builds still discards its result here.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    // EXPANDED is stored before AudioService and the broadcast receivers see the
                    // new playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist; currentPlaylist switches to it just
                    // below.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on a SAVE intent writes the expanded playlist, not the one
                        // that was loaded.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread, so the status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // save the playlist to private storage
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // this is already handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, not cancelled or failed, and fresh. Each
     * other outcome returns null, and most of them record a status first.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist plist = null;
        // Stored in the field before load blocks, so onStartCommand and onDestroy can mark it
        // cancelled while the read is in progress.
        fileTask = new Playlist.PlaylistFile();
        boolean stale = false;
        if (fileTask != null) {
            try {
                // The time is taken before reading, so the read's duration is not counted in the
                // file's age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);

                if (fileTask.isCancelled() || fileTask.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    return null;
                }
                // Example: maxAgeMillis 86,400,000 (one day) and a file modified 25 hours ago
                // gives an age of 90,000,000, which is STALE. A modification time in the future
                // gives a negative age and is also STALE.
                long playlistAge = now - fileTask.lastModified;
                if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis))
                    stale = true;

                if (stale) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    plist = new Playlist(fileTask, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(plist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    /**
     * Builds a new playlist from four string-array resources, keeping the id, base URL, title,
     * source, cache dir and track type of the current one. Returns null if resources or the
     * playlist are missing.
     */
    private Playlist expand(Playlist plist, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        Resources resources = getResources();
        if (resources == null || plist == null)
            return null;
        // Stored in expandTask so a cancel can reach the expander while build runs.
        Playlist.PlaylistExpander expander = expandTask = new Playlist.PlaylistExpander(plist.playlistId, plist.baseUrl);
        if (expander == null)
            return null;
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] trackTypes = resources.getStringArray(trackTypesId);
        expander.title = plist.title;
        expander.source = plist.source;
        expander.cacheDir = plist.cacheDir;
        expander.trackType = plist.trackType;
        return expander.withEntries(files, titles, descriptions, trackTypes).build();
    }

    /**
     * Overwrites the app-private file. The task is kept in fileTask so a cancel can mark it. A
     * null playlist, a null or empty filename, or any IOException ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist plist, String filename) {
        if (plist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The file task wraps the playlist and is kept in fileTask so onStartCommand or
            // onDestroy can see it during the write.
            this.fileTask = new Playlist.PlaylistFile(plist);
            if (this.fileTask == null)
                return;
            try {
                DataOutputStream dos = null;
                try {
                    fileTask.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
                    // MODE_PRIVATE replaces any existing file of that name rather than appending
                    // to it.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    fileTask.write(dos);
                    fileTask.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
                } catch (IOException ex) {
                    // FAILED is recorded before rethrowing, so the outer catch logs the error and
                    // control falls through to ERROR_SAVING.
                    fileTask.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                    throw ex;
                } finally {
                    // flush sits in try so close runs even if flush throws. An exception from
                    // either also reaches the outer catch.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // Returning here skips the error reporting below, which every other path reaches.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the value as soon as
     * this returns. The write runs on the worker thread, except for none of the helper callers.
     */
    private void setStatus(PlaylistStatus statusValue) {
        status = statusValue;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and gives UNKNOWN if nothing
     * has been stored. The value persists across process restarts, so a run cut off mid-step
     * leaves LOADING, EXPANDING or SAVING stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service. Passing 0 as the max age turns the staleness
     * check off, so any existing file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent mgrIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio257170_PlaylistManager.class);
        mgrIntent.putExtra(FILENAME_EXTRA, filename);
        mgrIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // no age limit
        return mgrIntent;
    }

    /**
     * Always includes the current status name. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
}

/*
 * Plays one playlist item at a time with a single MediaPlayer, on the main thread, driven by start
 * intents and the player's callbacks. Every state change goes through setState, which mirrors the
 * state into the playlist, broadcasts it, runs the once-a-second position broadcasts and moves the
 * service in or out of the foreground. startTrack builds a fresh player per track and prepares it
 * asynchronously; onPrepared starts it and onCompletion picks the next track by repeat mode. The
 * static instance lets the playlist manager swap in a reloaded playlist through the main-thread
 * handler.
 */
package com.dalvitix.americangospelmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of a playlist with one MediaPlayer. Front ends bind to it, send it the actions
 * below as start intents and follow it through local broadcasts.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String ACTION_START = "com.dalvitix.americangospelmusic.audio.action.START";
    public static final String ACTION_PLAY = "com.dalvitix.americangospelmusic.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.dalvitix.americangospelmusic.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.dalvitix.americangospelmusic.audio.action.STOP";
    public static final String ACTION_NEXT = "com.dalvitix.americangospelmusic.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.dalvitix.americangospelmusic.audio.action.PREVIOUS";

    public static final String EXTRA_PLAYER_TYPE = "com.dalvitix.americangospelmusic.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "com.dalvitix.americangospelmusic.extra.TRACK_INDEX";
    public static final String EXTRA_STATE = "com.dalvitix.americangospelmusic.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.dalvitix.americangospelmusic.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.dalvitix.americangospelmusic.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.americangospelmusic.extra.ERROR_MESSAGE";

    public static final String STATE_CHANGED = "com.dalvitix.americangospelmusic.broadcast.STATE_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = "com.dalvitix.americangospelmusic.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String POSITION_CHANGED = "com.dalvitix.americangospelmusic.broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED = "com.dalvitix.americangospelmusic.broadcast.TRACK_CHANGED";
    public static final String ERROR = "com.dalvitix.americangospelmusic.broadcast.ERROR";

    /** The preferences file and keys the front end writes the repeat and play modes to. */
    static final String PREFS_NAME = "com.dalvitix.americangospelmusic.AudioActivity";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * Playing and Paused are the only states in which getPosition and reset touch the player.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * The running instance, for the playlist manager's hooks, which run on its worker thread.
     */
    private static volatile AudioService instance;

    /** The kind of front end that last drove the service; it goes out with every state change. */
    int playerType;

    /**
     * Replaced by setPlaylist or by takeUp; while it is null, the play, next and previous actions
     * do nothing.
     */
    private volatile Playlist playlist;
    /**
     * The item the player was last built for; stop keeps it, which is why hasCurrentTrack also
     * checks the state.
     */
    private AudioItem currentItem;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * When set, a track started again after stop seeks to resumePosition once it is prepared.
     */
    private boolean autoResume;
    // The position the stopped track had reached, where auto-resume picks it up again.
    private int resumePosition;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Tracks whether a client is bound, so a stop ends the service only when no client is bound.
     */
    private boolean bound;

    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so position ticks and takeUp's swap run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Sends the position once a second while playing.
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the state leaves Playing; setState starts it again on
            // the next Playing.
            if (state == State.Playing) {
                Intent intent = newBroadcast(POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        // Keeps the previous player type when the binding intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Nothing to play for, so the service goes once its last client leaves.
        if (state == State.Stopped) stopSelf();
        // Returning true asks for onRebind, which marks the service bound again, when a client
        // binds later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no stored value, the repeat mode falls back to OFF.
        repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // Notification channels exist from Android 8.0 (API 26); older versions show the
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set once setup is done; onDestroy clears it before it releases the player.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so takeUp stops posting work to a service that is going away.
        instance = null;
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so the intent is never null.
        String action = intent.getAction();
        // Any start intent may update the front end type that setState broadcasts.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // -1 when the intent gives no index, which play reads as the playlist's current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The playlist picks the next index for a manual skip, and startTrack then plays
                // whatever index it settled on.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getNextAction() { return ACTION_NEXT; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public State getState() { return state; }

    public Playlist getPlaylist() { return playlist; }

    /** Hands the service a playlist without starting playback. */
    public void setPlaylist(Playlist plist) { playlist = plist; }

    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) { this.repeatMode = repeatMode; }

    /** The play mode last stored by the front end. */
    public Playlist.PlayMode getPlayMode() {
        // Read fresh from preferences on every call, so a value the front end has just stored is
        // picked up at once.
        return Playlist.PlayMode.valueOf(getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
    }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    /**
     * Checks hasCurrentTrack first, so a stopped service reports false instead of reading its
     * stale item.
     */
    public boolean isStreaming() { return hasCurrentTrack() && currentItem.type.isLiveStream(); }

    public boolean hasCurrentTrack() { return currentItem != null && state != State.Stopped; }

    public AudioItem getCurrentItem() { return currentItem; }

    /** The playback position in milliseconds, or -1 while nothing has been prepared. */
    public int getPosition() {
        // Preparing and Stopped give -1 because the player is then unprepared or gone.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    /** The title of the current track, or the no-track text when there is none. */
    public String getNowPlayingText() {
        if (!hasCurrentTrack()) return getString(R.string.no_track);
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Takes the current track back to its start. */
    public void reset() {
        // Cleared even when stopped, so the next start of this track begins at zero.
        resumePosition = 0;
        if (state == State.Playing || state == State.Paused) {
            // Only a prepared player can seek; the broadcast lets the front end move its progress
            // display at once.
            player.seekTo(0);
            Intent intent = newBroadcast(POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, 0);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Called on the playlist manager's thread once it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist plist) {
        takeUp(plist);
    }

    /** Called on the playlist manager's thread with the playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist plist) {
        takeUp(plist);
    }

    // A running service playing an equivalent playlist switches to the new instance, which keeps
    // the current index and player state.
    private static void takeUp(final Playlist plist) {
        final AudioService service = instance;
        // Does nothing when no service is running or no playlist is given.
        if (service == null || plist == null) return;
        // Posted to the main thread, so the swap never lands between the steps of a callback that
        // uses the playlist.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Playlist old = service.playlist;
                // A playlist that is not the same as the playing one is ignored here.
                if (plist.isSameAs(old)) {
                    // The new instance takes over the index and state, so a next or previous
                    // action moves from the track that is playing.
                    plist.setCurrentIndex(old.getCurrentIndex());
                    plist.playerState = service.state;
                    service.playlist = plist;
                }
            }
        });
    }

    // Index -1 plays the playlist's current track, or its first one. The paused current track
    // resumes where it was.
    private void play(int index) {
        if (playlist == null) return;
        // For example, a current index of -1 gives track 0, and one of 3 gives track 3.
        if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        // Only a paused player on the same track resumes in place; every other case rebuilds the
        // player.
        if (state == State.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // A different track drops the saved position; the same track keeps it for auto-resume.
        if (!AudioItem.isSame(item, currentItem)) resumePosition = 0;
        // The old player is released before the new one is built, so at most one player exists.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are opened by descriptor, offset and length, because they sit
                // packed inside the app's package file.
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.assetFolder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows through the player's callbacks.
            player.prepareAsync();
        } catch (Exception e) {
            // A source that cannot be opened stops playback and broadcasts the error instead of
            // entering Preparing.
            fail();
            return;
        }
        // Preparing goes out before TRACK_CHANGED and the new title, so front ends see the new
        // state first.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(TRACK_CHANGED));
        Intent intent = newBroadcast(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Pausing in any other state, including Preparing, does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Saves the position, so auto-resume can return to it if the same track is started again.
        if (state == State.Playing || state == State.Paused) resumePosition = player.getCurrentPosition();
        releasePlayer();
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Without auto-resume, or with no saved position, the track starts at its beginning.
        if (autoResume && resumePosition > 0) mp.seekTo(resumePosition);
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The service's repeat mode decides what follows: the same track, the next one (the first
        // again after the last), or, with repeat off, the next one until the list ends.
        playlist.repeatMode = repeatMode;
        int index = playlist.getCurrentIndex();
        // Compares next's result with the index before it; with repeat off, an unchanged index
        // stops playback, and every other case plays the playlist's current index.
        if (playlist.next(Playlist.AdvanceReason.END_OF_TRACK) != index || repeatMode != Playlist.RepeatMode.OFF) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    // The player is dropped and the front end told; the error goes after the state so it stays
    // in the title.
    private void fail() {
        // The failed item names the error: its title, or its uri when the title is empty.
        AudioItem item = currentItem;
        releasePlayer();
        setState(State.Stopped);
        Intent intent = newBroadcast(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play,
                item.title != null && item.title.length() > 0 ? item.title : item.uri));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Mirrored into the playlist, so anyone holding the playlist sees the player's state.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = newBroadcast(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        // Always cancels the pending tick first, so only one position loop ever runs.
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) handler.postDelayed(positionUpdater, 1000L);
        if (newState == State.Stopped) {
            // Removes the notification; a stopped service with no bound client then ends itself.
            stopForeground(true);
            if (!bound) stopSelf();
        } else {
            // Rebuilt on every change other than Stopped, so the title and the play or pause icon
            // follow the state.
            startForeground(R.id.audio_player_notification, buildNotification());
            // A paused player's notification may be swiped away.
            if (newState == State.Paused) stopForeground(false);
        }
    }

    // The notification opens the radio screen, which does not start playback when it comes from
    // here.
    private Notification buildNotification() {
        // SINGLE_TOP reuses the screen when it is already on top, and NEW_TASK is needed to start
        // an activity from a service.
        Intent intent = new Intent(this, Radio257170.class);
        intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent, and
        // FLAG_IMMUTABLE keeps other apps from changing it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(state != State.Paused)
                .setShowWhen(false)
                .setContentIntent(contentIntent)
                .build();
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries the DEFAULT category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}

package com.dalvitix.americangospelmusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's track-selection and context-menu callbacks, so PlaylistAdapter routes
 * row taps to onTrackSelected and row long-presses to populateContextMenu; the same instance
 * receives control button clicks through onClick.
 */
public class Radio257170 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.ContextMenuPopulator
{
    private static boolean firstLaunch = true;

    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowNavigation
     * passes it this activity and the literal "none".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Holds the primary color last passed to applyColors; it is set only when that color is not -1
     * and is applied at once to the music_controls background.
     */
    private int toolbarBackgroundColor;

    // The status text to display.
    private String statusText;

    // Audio service object
    private AudioService audioService;

    /** Listener for audio information from the audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set and cleared by cacheConnection. cacheService stays null until that connection reports
     * in; the download, delete and progress branches of onContextItemSelected check it and, when
     * it is null, fall back to starting AudioCacheService by intent or skip the step.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /** Listener for SetRingtoneService info. */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Null means the receiver is not registered: onStart registers only when it is null and onStop
     * unregisters and nulls it, so each start/stop pair registers it once. The audio and ringtone
     * receivers follow the same pattern.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so they hear only broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    // Audio cache task.
    private CacheRefreshTask cacheTask;

    // The view shown in the track info dialog.
    private View trackInfoView;

    // Track information for the track being loaded or played.
    int trackInfoScrollY;
    /**
     * These strings are filled by setTrackInfo, read by onPrepareDialog to populate the track info
     * dialog, and round-tripped through onSaveInstanceState and onCreate so an open dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // AudioItem for which we are getting track info, or null if we're not getting track info.
    AudioItem pendingItem;

    // Task to get information about a track.
    TrackInfoTask infoTask;

    /** The last live-stream URI that gave no metadata. */
    volatile String lastBadUri;

    // Whether the playlist is expandable.
    private boolean playlistExpandable;

    /**
     * True only on a first creation that did not come from a notification tap. It asks for track 0
     * to start once both the playlist and the audio service are available, and is cleared after
     * that attempt so a later rebinding does not replay.
     */
    private boolean autoPlay;

    // Whether the Activity's data will be retained on a configuration change.
    private boolean retainedInstance;

    /**
     * Created in onCreate and used without null checks from then on; playTrack, the list refresh
     * calls and CacheRefreshTask all reach the adapter that refreshAdapter installs on it.
     */
    protected RecyclerView recyclerView;

    /*
      The layout manager for the RecyclerView that displays the playlist.
    */
    protected LinearLayoutManager layoutManager;

    // The refresh menu item.
    private MenuItem refreshItem;

    // Whether we need to start the refresh animation once the menu is ready.
    private boolean progressPending;

    // Whether the refresh action is shown.
    private boolean refreshNeeded;

    // True if we should show the track info dialog.
    boolean showingTrackInfo;

    // The current play list.
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects; nothing in this class assigns it a value.
     */
    private CacheController cacheController;

    // The media controls seek bar.
    private SeekBar seekBar;

    // The text view that displays the elapsed play time.
    private TextView timeCurrentView;

    // The text view that displays the now playing information.
    private TextView titleView;

    // Play button image.
    private ImageButton playButton;

    // Pause button image.
    private ImageButton pauseButton;

    private ImageButton stopButton;

    // The index of the selected radio station.
    int stationIndex = -1;

    // The ringtone type waiting for a permission, or -1 if none.
    private int pendingRingtoneType = -1;

    // The track waiting for a permission, or -1 if none.
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, so a changed preference takes effect the
     * next time this activity becomes visible.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of queuing
     * a second toast behind the first.
     */
    private Toast statusToast = null;

    /**
     * Default accent until applyThemeColors runs; it is replaced there when an explicit accent is
     * passed or when the toolbar_theme attribute resolves to a non-zero resource.
     */
    private int accentColor = -536870913;

    // The accent color blended with the toolbar theme color.
    private int blendedColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected;
     * bindingPending is raised as soon as bindService is called, so onStart does not issue a
     * second bind while the first is still in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindingPending = false;

    // True if this Activity supports setting the ringtone.
    private boolean ringtoneAllowed = false;

    // True if this Activity supports setting the notification sound.
    private boolean notificationAllowed = false;

    // True if this Activity supports setting the alarm sound.
    private boolean alarmAllowed = false;

    // True if this Activity supports sharing a track.
    private boolean shareAllowed = true;

    /**
     * Controls the options menu only: when true the share item is pinned to the action bar with
     * its icon, when false it is removed. Row sharing from the context menu is governed by
     * shareAllowed instead.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Phase of the blinking play time: each blinkTimer tick shows the time view when this is true
     * and hides it when false, then flips it, so visibility alternates tick by tick.
     */
    private boolean blinkState = false;

    // Handler used to post work to the GUI thread.
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    // The index of the track to auto-play, or -1 if none.
    private int autoPlayTrackIndex = -1;

    // Connects the audio player's frontend to the audio service.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the bind succeeds. It adopts the service reference, refreshes the UI from the
        // service, reconciles playlists and then performs any pending auto-play, in that order,
        // because playTrack needs both audioService and playlist set.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; get() can yield null, which is
            // why every use below checks audioService before touching it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            timeDisplayEnabled();
            updateTrack();
            // If the service is already paused on this playlist when the activity binds, the play
            // time resumes blinking just as it would after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // Reconciliation: when the service holds a non-empty playlist that isSameAs ours, its
            // instance replaces ours and the adapter's, so current index and player state follow
            // the service. When the service has no playlist or an empty one, ours is handed over.
            // A different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(cachingEnabled());
                        cachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(cachingEnabled());
                }
                cachingEnabled();
                // An explicit track from the launch intent wins over plain auto-play. Example:
                // AutoPlayTrack = 4 plays track 4 and then clears both requests; with no extra and
                // autoPlay true, track 0 plays instead. Neither runs while the playlist is still
                // null; refreshAdapter retries once it arrives.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connects the audio player's frontend to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the service at the shared cache file "audio_cache.dat", then asks
            // AudioCacheLoader to fold this activity's per-activity cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService service = cacheService;
            boolean notFound = false;
            if ("audio_cache.dat".length() > 0) {
                if (service.cacheMap != null) {
                    // If another named cache file is current, it is saved under its own name
                    // before the switch. The boolean passed to switchCache is true only when a map
                    // is loaded but no file name is recorded; with no map loaded the switch passes
                    // false.
                    if (!"audio_cache.dat".equals(service.currentFile)) {
                        if (service.currentFile == null || service.currentFile.length() <= 0) {
                            service.switchCache("audio_cache.dat", true);
                        } else {
                            service.startSave(service.currentFile);
                            service.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    service.switchCache("audio_cache.dat", false);
                }
            }
            AudioCacheService mergeService = cacheService;
            // The per-activity file is skipped when the service's private "AudioCacheService"
            // preferences hold true under "notfound_" plus the file name; a missing entry reads as
            // false, so the merge is attempted.
            if ("Radio257170_cache.dat".length() > 0) {
                if ("Radio257170_cache.dat".length() > 0) {
                    SharedPreferences sharedPreferences = mergeService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                    if (sharedPreferences != null) {
                        notFound = sharedPreferences.getBoolean("notfound_" + "Radio257170_cache.dat", false);
                    }
                }
                // Merge this activity's old cache file into the shared cache.
                if (!notFound && !"Radio257170_cache.dat".equals(mergeService.currentFile)) {
                    Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                    intent.putExtra("com.dalvitix.americangospelmusic.extra.FILENAME", "Radio257170_cache.dat");
                    intent.putExtra("com.dalvitix.americangospelmusic.extra.MERGE_AND_DELETE", true);
                    mergeService.startService(intent);
                }
            }
            cachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnection clears the bound flag and cacheController; cacheService itself keeps
            // its last reference.
            cacheServiceBound = false;
            cacheController = null;
            cachingEnabled();
        }
    };

    // Used to blink the play time while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run flips the time view between visible and invisible; startBlinking posts this
        // runnable after the timer's interval, and stopBlinking removes it and forces the view
        // visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
      Runnable that is called periodically to update the elapsed play time.
    */
    private Runnable progressUpdater = new Runnable() {
        // Periodic play-time refresher. A position of -1 from the service is shown as "0:00". The
        // runnable reposts itself one second later only while the service reports playing, so the
        // loop ends by itself once playback pauses or stops; updateTrack starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar, both the bar and the label move; without one, only the label
                // updates and the repost goes through timeCurrentView instead.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                timeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
      True if we should show the navigation that slides out from the left side
      of the screen.
    */
    @Override
    protected final boolean shouldShowNavigation() {
        // Navigation is decided by the shared static helper, given this activity and the literal
        // "none".
        return navigationHelper.shouldShow(this, "none");
    }

    @Override
    public final String[] getActivityClassNames() {
        // Returns the class names listed in the activity_000_classes array resource; how the list
        // is used is up to AndromoActivity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio257170_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // onCreate looks up music_controls, recycler, contentAdLayout and the control buttons by
        // id, so this layout must provide them; recyclerView in particular is used without a null
        // check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup order matters. Controls are inflated before buttons are looked up, and the
     * RecyclerView gets its layout manager before refreshAdapter can run. Saved state is restored
     * before the playlist decision because it changes the load age, and theme colors come last so
     * they reach the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We need these to receive broadcasts from the audio service and the
        // SetRingtoneService.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set this activity's title.
        setActivityTitle(R.string.Radio257170_activity_title);

        // The play controls are a stub -- replace them with the radio controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls arrive as a ViewStub that is replaced by radio_controls; if inflation
        // yields no view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID keeps the id the radio controls declare in their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached; registering this activity routes their
        // clicks to onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        /*
          Use a layout manager to position the rows in the RecyclerView.
        */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes never alter the RecyclerView's own size, so it can skip relayout of
        // itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore what we were doing if we were recreated.
        boolean pendingItemNeedsDialog = false;
        // Restores what onSaveInstanceState wrote, using the same keys. pendingItemNeedsDialog
        // becomes true when the track info dialog was open or a track info fetch was in flight,
        // and it later forces a max age of zero when the playlist is loaded.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItemNeedsDialog = showingTrackInfo;
            // The key string must stay identical to the one in onSaveInstanceState; changing it on
            // one side only silently loses the value.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) pendingItemNeedsDialog = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title straight back on screen avoids a blank title until the
            // service's next now-playing broadcast.
            if (statusText != null) setTitleText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 (the default) means no specific track was requested; refreshAdapter or
            // onServiceConnected consumes a non-negative value once.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a rotation passes a non-null savedInstanceState, so autoPlay is false and
        // playback is not restarted; a tap on the playback notification sets fromNotification,
        // with the same result.
        autoPlay = savedInstanceState == null && !fromNotification;
        /*
          If the PlaylistManager isn't busy with the playlist, load or build it here.
        */
        if (!Radio257170_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go to the PlaylistManager service: loadPlaylist asks for the
            // saved file, and the manager's broadcasts eventually call refreshAdapter. The max age
            // is 0 while a track info dialog is being restored and DAY_IN_MILLIS (86,400,000 ms)
            // otherwise.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || pendingItemNeedsDialog ?
                             0L : DateUtils.DAY_IN_MILLIS);
            }
            // If not we'll read the included playlist and refresh the list view
            else {
                // Non-expandable path: the playlist is built synchronously from four parallel
                // resource arrays, one AudioItem per index, so the list is ready before onCreate
                // returns.
                Playlist.PlaylistExpander expander = new
                    Playlist.PlaylistExpander(this);
                expander.path = "Radio257170/radio_playlist_963757_214224_257170";
                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;

                Resources res = getResources();
                String [] files = res.getStringArray(R.array.Radio257170_track_files);
                String [] titles = res.getStringArray(R.array.Radio257170_track_titles);
                String [] descriptions = res.getStringArray(R.array.Radio257170_track_descriptions);
                String [] trackTypes = res.getStringArray(R.array.Radio257170_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
                expand: {
                    // All four arrays must exist and have equal length, or no items are built and
                    // expander.items stays null while the state still becomes EXPANDED with a
                    // timestamp. Example: 5 files, 5 titles and 5 descriptions with only 4 types
                    // yields a playlist with null items.
                    boolean arraysMatch = files != null && titles != null && descriptions != null && trackTypes != null && files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length;
                    if (arraysMatch) {
                        expander.items = new ArrayList<AudioItem>(files.length);
                        int n = files.length;
                        for (int i = 0; i < n; ++i) {
                            /*
                              If we're being asked to stop expanding the play list then stop.
                            */
                            if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) break expand;

                            String sourceUri = files[i];
                            // TrackType.valueOf throws IllegalArgumentException when a string does
                            // not exactly match a constant name, so every entry of the track_types
                            // array must be a valid constant.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = sourceUri;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = trackType;
                            AudioItem audioItem = builder.build();
                            expander.items.add(audioItem);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDED;
                }
                // The id is this activity's class name, the same value expandPlaylist uses, so
                // both build routes give their playlist the same id. Here playlist and
                // audioService are both still null, so getPlaylistMode yields SEQUENTIAL.
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.playMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // Installs the list. Binding happens in onStart, so audioService is null here and
                // the auto-play part of refreshAdapter is left to onServiceConnected.
                refreshAdapter();
            }
        }
        /*
          If not, start a refresh animation if the PlaylistManager is expanding the playlist.
        */
        else {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // playlistExpandable and refreshNeeded are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }

            // If the manager is mid-expansion, the refresh animation starts, or is deferred until
            // the menu exists, so the work in progress is visible.
            if (Radio257170_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad banner.
        LinearLayout bannerFrameLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerFrameLayout);

        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null) displayRotation = display.getRotation();

        // apply any colors assigned in the theme
        applyThemeColors(-1);
    }

    /**
     * An accent of -1 means the accent is derived from the toolbar theme: the contrast color
     * of the theme color. The blended color mixes the toolbar theme color with the accent.
     */
    private void applyThemeColors(int accent) {
        // Get the accent color from the theme.
        if (accent == -1) {
            // toolbar_theme resolving to 0 means no toolbar theme is set, and accentColor keeps
            // its previous value; otherwise the accent becomes the contrast color of the theme's
            // color.
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
        } else {
            accentColor = accent;
        }

        // Blend the toolbar theme color with the accent color.
        blendedColor = accentColor;
        // blendedColor starts as the accent and becomes a mix of the toolbar theme color and the
        // accent when the theme resolves.
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) blendedColor = ThemeUtils.blendColors(ThemeUtils.getThemeColor(this, toolbarTheme), accentColor);

        // SRC_IN keeps each icon's shape (its alpha) and paints it solid in the accent color;
        // play, pause and stop are tinted, and the title and time labels take the same color as
        // text.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected final void applyColors(int primary, int accent) {
        // -1 for primary leaves the controls background unchanged; the accent is forwarded as
        // given, so -1 there makes applyThemeColors derive it from the theme again.
        if (primary != -1) {
            toolbarBackgroundColor = primary;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarBackgroundColor);
        }

        applyThemeColors(accent);
    }

    @Override
    protected void onStart() {
        // Connects everything onStop disconnects: the service binding, three receivers, and a UI
        // refresh, so the screen reflects playback that happened while it was hidden.
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // If we're not bound to the audio service then bind to it now.
        if (!serviceBound && !bindingPending) {
            // The START intent carries PLAYER_TYPE 3, the same value this class assigns to
            // audioService.playerType throughout. BIND_AUTO_CREATE creates the service if needed,
            // and audioConnection receives the result.
            bindingPending = true;
            Intent intent = new Intent("com.dalvitix.americangospelmusic.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra("com.dalvitix.americangospelmusic.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists the five actions AudioServiceReceiver tests for; a new action handled
        // there must also be added here or the receiver never hears it.
        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.dalvitix.americangospelmusic.broadcast.STATE_CHANGED");
            i.addAction("com.dalvitix.americangospelmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.dalvitix.americangospelmusic.broadcast.POSITION_CHANGED");
            i.addAction("com.dalvitix.americangospelmusic.broadcast.TRACK_CHANGED");
            i.addAction("com.dalvitix.americangospelmusic.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, i);
            }
        }
        // Ringtone results arrive as RINGTONE_SET or ERROR broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.dalvitix.americangospelmusic.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.dalvitix.americangospelmusic.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, i);
            }
        }
        /*
          Subscribe to PlaylistManager events so we can refresh the UI when they complete.
        */
        if (playlistReceiver == null) {
            // These five actions are the replies the receiver expects to loadPlaylist,
            // savePlaylist and expandPlaylist.
            IntentFilter i = new IntentFilter("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, i);
            }
        }

        // If the service is already known from an earlier binding, this brings title, time and
        // buttons up to date at once; otherwise onServiceConnected does it later.
        updateTrack();
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist the manager's status decides the next step: EXPANDED leads to
        // a new expansion request, and SAVED reloads the saved file with a one-day max age. Any
        // other status does nothing here.
        super.onRestart();
        /*
          If we're still expandable then check the PlaylistManager's progress.
        */
        if (playlistExpandable) {
            // The ad manager's restart hook runs only when the playlist is expandable.
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Radio257170_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current list position, play state and current track.
        savePreferences();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it true again when the
        // pause is part of a configuration change.
        retainedInstance = false;
    }

    @Override
    public final void refreshAdBanner() {
        super.refreshAdBanner();

        // refresh the ad banner
        LinearLayout bannerFrameLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerFrameLayout);
    }

    @Override
    protected void onStop() {
        // Teardown order: save an expandable playlist, cancel the cache task, unbind, unregister
        // all three receivers, drop cached views, and stop the refresh animation.
        super.onStop();

        // savePlaylist replaces the manager's static current playlist, so it is not called while
        // the manager reports that it is saving or expanding.
        if (playlistExpandable && !Radio257170_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindingPending is reset along with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleView makes the next setTitleText look the view up again, and updateTrack
        // takes a null titleView as its cue to reapply the service's now-playing text.
        titleView = null;
        seekBar = null;

        // With the receivers gone no manager reply will be heard, so the animation is stopped here
        // instead of waiting for PLAYLIST_EXPANDED.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track info task is cancelled and dropped, and the pending item and service
        // reference are cleared so the finished activity holds none of them.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes every value onCreate restores. The pending item is stored only while a fetch is
        // in progress, so its absence on restore means none was pending.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists;
        // otherwise no TrackInfoScrollY key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
      Starts the PlaylistManager service to expand the playlist.
      When done, the PLAYLIST_EXPANDED broadcast is sent back to this Activity.
    */
    private void expandPlaylist() {
        // Builds a shell playlist with path, modes and id but no items and makes it the manager's
        // current playlist; the intent then names the four array resources, the file
        // Radio257170_playlist.json and SAVE_AFTER_EXPANDING=true.
        Intent intent = new Intent("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio257170_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257170/radio_playlist_963757_214224_257170";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.playMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Set before startService, so the playlist is already in place when the request is sent.
        Radio257170_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.americangospelmusic.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio257170_track_files);
        intent.putExtra("com.dalvitix.americangospelmusic.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio257170_track_titles);
        intent.putExtra("com.dalvitix.americangospelmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio257170_track_descriptions);
        intent.putExtra("com.dalvitix.americangospelmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio257170_track_types);
        intent.putExtra("com.dalvitix.americangospelmusic.PlaylistManager.extra.FILENAME",
                        "Radio257170_playlist.json");
        intent.putExtra("com.dalvitix.americangospelmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop.
        startRefreshAnimation();
    }

    /**
      Refreshes the list and starts auto-play if requested.
    */
    private void refreshAdapter() {
        // Called whenever playlist is replaced; it does nothing before the RecyclerView exists.
        if (recyclerView == null) return;

        // The adapter is created once, with this activity as its listener and context-menu
        // populator; later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        /*
          Restore previous list position.
        */
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // Scrolls to the position savePreferences stored under "listIndex", or to the top (0) if
        // none was stored.
        if (settings != null) {
            int saveIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(saveIndex);
            }
        }

        // Start the requested track once we are bound to the audio service.
        if (playlist != null && audioService != null) {
            // A track is started only when the service is stopped, or paused on a different
            // playlist, so music the service is already handling is not interrupted. Example: with
            // the service paused on this same playlist nothing plays, yet the request is still
            // cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no explicit track and no autoPlay there is nothing to do; otherwise track 0
                // plays under the same stopped-or-paused-elsewhere rule.
                if (!autoPlay) return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Ignore bad track indices.
        if (trackIndex < 0) return;

        playTrack(trackIndex);
    }

    /**
     * Starts a track: moves the playlist's current index, checks that the adapter's playlist has
     * an item there, then hands the playlist to the service and sends it a play intent. Without an
     * item or a service object nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Uses recyclerView without a null check, so this must only run after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            // Set the playlist and start the service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-resume is turned off for an explicit play request.
            audioService.setAutoResume(false);
            // The play action and service class come from the live service; TRACK_INDEX names the
            // track to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.americangospelmusic.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updateTrack reapply the now-playing text for
            // the new track.
            titleView = null;
            // Bind to the service if we're not already bound.
            if (!serviceBound) {
                // When the service object is known but the binding was lost, the play intent is
                // reused to bind again; onServiceConnected then updates the UI, so this path
                // returns early.
                bindingPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateTrack();
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the shared "AudioActivity"
     * preferences under REPEAT_MODE, committed synchronously; a toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.americangospelmusic.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * The mode is written to both the local playlist and the service's playlist object, which may
     * be the same instance, and persisted under PLAYLIST_MODE; unlike repeat, no service setter is
     * called.
     */
    private void setShuffleMode(Playlist.PlayMode shuffleMode, String toastMessage) {
        if (playlist != null) playlist.playMode = shuffleMode;
        Playlist target = audioService != null ? audioService.getPlaylist() : null;
        if (target != null) target.playMode = shuffleMode;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.americangospelmusic.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Source order: the local playlist's mode, else the service's mode, else SEQUENTIAL.
     */
    private Playlist.PlayMode getPlaylistMode() {
        Playlist.PlayMode mode = null;
        if (mode == null) {
            if (playlist != null) mode = playlist.playMode;
            else if (audioService != null) mode = audioService.getPlayMode();
            else mode = Playlist.PlayMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
      Saves the current list position, play state and current track.
    */
    private void savePreferences() {
        // Saves only when the layout manager exists. The first fully visible row is stored, and
        // NO_POSITION (nothing fully visible, or an empty list) is stored as 0 so refreshAdapter
        // can scroll to it.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are added only when a playlist exists; all
                    // values go to this activity's private preferences in one commit.
                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playerState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
      Inflate the options menu.
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from radio_list_options_menu, then adjusts the share and refresh items
        // before the base class finishes it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is set to always show and gets its icon; with sharing off it is removed
        // from the menu entirely.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        /*
          Show the refresh button only when the playlist can be refreshed.
        */
        if (refreshNeeded) {
            // refreshItem is kept only when the refresh action is wanted. A refresh that began
            // before the menu existed left progressPending set, and its animation starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshAnimation();
        }
        else {
            // With refreshItem null, startRefreshAnimation only records progressPending and
            // stopRefreshAnimation only clears it.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.finishCreateOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
      React to menu selections.
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed marks items handled here; anything else, including the two shuffle items, is
        // also passed to the base class.
        boolean processed = false;

        switch (item.getItemId()) {
            // This screen has no jump to the current track; the item only shows the
            // no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Saves the list position first, then asks the manager to rebuild the playlist.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                processed = true;
                break;

            // Repeat items are handled only when a playlist exists; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.share:
                String msg = "";

                // Share text from the service: the now-playing text wrapped in listening_to,
                // unless empty or equal to no_track, followed by the current item's URI when it is
                // a URL. Example: "Morning Show" with a URL item gives the formatted string, a
                // space, then the URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a current service track, the local playlist's current item is
                    // described by getNowPlayingText.
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }

                // Last fallback: the station title TitleProvider returns for stationIndex.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, TitleProvider.getTitle(this, stationIndex));
                }
                // Sent as a plain-text ACTION_SEND intent, so any app that accepts shared text can
                // receive it.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(i);
                processed = true;
                break;

            // Shuffle items change the mode but leave processed false, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.stop:
                // Tell the audio service to stop playing.
                if (audioService != null) {
                    // Stop is sent only when the service is known, but the item counts as handled
                    // either way.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            default:
                break;
        }
        return processed ? true : super.onOptionsItemSelected(item);
    }

    /**
      Return true if the audio service is playing the current playlist.
    */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing, so callers treat an unbound
        // service like one playing something else.
        return(audioService != null && playlist != null &&
               playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
      Define the context menu for a row of the list.
    */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Entries encode the action in the group id and the row position in the item id;
        // onContextItemSelected decodes both. Nothing is added for an invalid position or a
        // missing playlist.
        boolean isValidPosition = playlist != null ? playlist.isValidIndex(position) : false;
        if (playlist != null && isValidPosition)
            {
                // A valid index can still return a null item; the menu then gets a generic header
                // and no track info entry.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Group 6 is track info; it is added whenever the item exists.
                    menu.add(6, position, Menu.NONE,
                             R.string.audio_context_menu_track_info);
                }
                else menu.setHeaderTitle(R.string.audio_context_menu_title);

                /* Ringtones only on devices with telephony. */
                if (ringtoneAllowed && isPhoneCapable()) {
                    // Group 1 (ringtone) also needs telephony; groups 2, 3 and 4 depend only on
                    // their flags.
                    menu.add(1, position, Menu.NONE,
                             R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, Menu.NONE,
                             R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, Menu.NONE,
                             R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, Menu.NONE,
                             R.string.audio_context_menu_share);
                }
            }
    }

    /**
      Process the selected context menu item.
    */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles group ids 1 to 4, 6 and 11 to 19, with the item id as the track index. A listed
        // group returns true even when its checks stop it from doing anything; unknown groups go
        // to the base class.
        int id = item.getItemId();
        // An item id of -1 carries no track index and is left to the base class.
        if (id == -1) return super.onContextItemSelected(item);

        AudioItem audioItem = null;
        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification sound and alarm (groups 1 to 3) share one flow:
            // write-settings access is checked first, and only when it is held does
            // setRingtoneWithPermission move on to the storage permission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else requestWriteSettingsPermission(1, id);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else requestWriteSettingsPermission(2, id);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else requestWriteSettingsPermission(3, id);
                }
                break;

            case 6:
                // Show the track info.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingItem and progress dialog 3 is shown;
                        // onPrepareDialog for dialog 3 starts the actual fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Row sharing uses the same text format as the options-menu share,
                            // built from the selected row's item rather than the playing one.
                            String msg = getNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, TitleProvider.getTitle(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();

                    if (intent != null) startActivity(intent);
                }
                break;

            // Download then play: a PLAY intent for AudioService becomes a PendingIntent given to
            // the cache service, or to an AudioCacheService DOWNLOAD intent, to fire after the
            // download. Live streams and non-downloadable items are ignored.
            case 11: {
                // Download the selected item and play it when done.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so separate downloads do not share one PendingIntent and its extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackName = audioItem.title;
                        // The play intent carries the track index, player type 3, the playlist id,
                        // the manager's action prefix, the title when there is one, and a
                        // PendingIntent that reloads Radio257170_playlist.json.
                        intent = new Intent("com.dalvitix.americangospelmusic.audio.action.PLAY",
                                            null, this, AudioService.class);
                        intent.putExtra("com.dalvitix.americangospelmusic.extra.TRACK_INDEX", id);
                        intent.putExtra("com.dalvitix.americangospelmusic.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dalvitix.americangospelmusic.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.dalvitix.americangospelmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio257170_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            intent.putExtra("com.dalvitix.americangospelmusic.extra.TITLE", trackName);
                        }
                        // Load the playlist when the download completes.
                        Intent loadIntent = Radio257170_PlaylistManager.createLoadIntent(this,
                                                                                           "Radio257170_playlist.json");
                        intent.putExtra("com.dalvitix.americangospelmusic.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // A null PendingIntent is reported with
                        // error_unable_to_start_audio_service and no download starts.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                                                                intent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with FROM_URI, AUTOPLAY=true and the
                            // PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.dalvitix.americangospelmusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.americangospelmusic.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.americangospelmusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.americangospelmusic.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).
                                show();
                        }
                    }
                }
                break;
            }

            // Queues the download without playing it; the unbound fallback passes AUTOPLAY=false
            // and no PendingIntent.
            case 12:
                /*
                  Download the selected item without playing it.
                */
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                "com.dalvitix.americangospelmusic.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.americangospelmusic.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.americangospelmusic.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                /*
                  Stop a download in progress.
                */
                if (playlist != null && cacheService != null) {
                    // Cancel is sent only while the cache map reports the URI as QUEUED or
                    // DOWNLOADING; FileDownloader gets the URI, the current time and the cache
                    // service's current file name.
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String sourceUri = audioItem.uri;
                        if (service.cacheMap != null && sourceUri != null && sourceUri.length() > 0) {
                            CacheItem.Status state = service.cacheMap.getState(sourceUri);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent i = new Intent(
                                        "com.dalvitix.americangospelmusic.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);
                                i.putExtra("com.dalvitix.americangospelmusic.extra.FROM_URI", sourceUri);
                                i.putExtra("com.dalvitix.americangospelmusic.extra.TIMESTAMP",
                                           System.currentTimeMillis());
                                i.putExtra("com.dalvitix.americangospelmusic.extra.AUDIO_CACHE_FILENAME",
                                           service.currentFile);
                                service.startService(i);
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 both start the selected track.
            case 14: {
                playTrack(id);
                break;
            }

            case 15: {
                playTrack(id);
                break;
            }

            // Pause (16) and stop (17) act only when the service plays this playlist and the
            // selected row is its current track; other rows are ignored.
            case 16:
                // Pause this track if it is the current one.
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop this track if it is the current one.
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets stored progress. For the service's current track the player is also reset;
            // for any other row only the cache's progress entry under the playlist's track key
            // goes to 0. The list is redrawn only if something changed.
            case 18: {
                // Reset the playback position of this track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(id), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        // Without a bound cache service a non-current row cannot be reset, so
                        // changed stays false.
                        cacheService.setProgress(playlist.getTrackKey(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service when present, otherwise
                        // through an AudioCacheService DELETE intent with the URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "com.dalvitix.americangospelmusic.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.americangospelmusic.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Second permission step: stores the request in the pending fields, then checks
     * WRITE_EXTERNAL_STORAGE. The permission request uses the ringtone type (1, 2 or 3) as its
     * request code, which is how onRequestPermissionsResult knows which sound to set.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, file_save_permission_request
            // appears first; OK issues the request, while Cancel or dismissing the dialog clears
            // the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, then try again.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRingtoneType is the request code, so
                                        // the result is matched to the sound chosen before the
                                        // dialog appeared.
                                        ActivityCompat.requestPermissions(Radio257170.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else { // Permission has already been granted.
            // Permission already held: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
            // TYPE_ALARM, and the pending fields are cleared because nothing is left to resume.
            switch (ringtoneType) {
                case 1:
                    setDeviceRingtone(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setDeviceRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setDeviceRingtone(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); Back or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Create and show the dialog
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Handles the answer to the WRITE_EXTERNAL_STORAGE permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request code is the ringtone type chosen in setRingtoneWithPermission. An empty
        // grantResults array, as when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setDeviceRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Other request codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, granted or not, since the parked track index has been
        // used or abandoned.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First permission step: explains why system settings access is needed and, on OK, opens the
     * system write-settings screen; onActivityResult with request code 50 continues the flow.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the settings page for this app rather
                                // than the list of all apps.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        boolean allow = true;
        // Below API 23 (Build.VERSION_CODES.M) there is no runtime check and this returns true;
        // from API 23 on the user's current setting is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    /**
      React to the track info loader's result.
    */
    private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata info) {
        // Called from a track info task's listener, or directly when no fetch is needed. The
        // request counts as finished at once, so a save from now on stores no pending item.
        infoTask = null;
        pendingItem = null;

        // The dialog work is posted to the handler, which was created with the activity and so
        // runs it on the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so a later showDialog(3) calls
                    // onCreateDialog and onPrepareDialog afresh and starts the next fetch. Then
                    // the fields are filled, the scroll is reset to the top and dialog 2 is shown.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave no metadata is not queried again.
                    if (item.type.isLiveStream() && (info == null || info == StreamMetadata.empty()) && isNewUri(item.uri))
                        lastBadUri = item.uri;
                }
            });
        }
    }

    /**
      Returns true if the given URI differs from the last one that gave no results.
    */
    private boolean isNewUri(String uri) {
        // A null URI is never new. Any other URI is new unless it equals lastBadUri.
        return(uri != null && !uri.equals(lastBadUri));
    }

    /**
      Creates a dialog.
      Only called by Android once per dialog, or after removeDialog is called.
    */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 2 is the track info dialog, 3 the indeterminate progress dialog shown while
        // info is fetched; other ids go to the base class.
        Dialog dialog;
        switch (id) {
            /* Track info dialog. */
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            /* Get Track Info progress dialog. */
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog,
                        // but only while a task is running; with no task the dialog is simply
                        // cancelled.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
      This method will only be called if the specified dialog has been created,
      unless <tt>removeDialog()</tt> has been called.
    */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called each time showDialog runs for a created dialog, so the content and, for dialog 3,
        // the fetch happen on every show.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            /* Show track information. */
            case 2: {
                // Skipped when the info is not meant to be showing or the view was never inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    View labelText;
                    View textSeparator;

                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        }
                        else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field has a heading, a separator line and a text view, shown
                    // together when the value is non-empty and all set to GONE otherwise.
                    // setTrackInfo sets artist, album and year to empty strings, so after a fetch
                    // those three rows are hidden.
                    labelText = trackInfoView.findViewById(R.id.artist_heading);
                    textSeparator = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelText != null) labelText.setVisibility(View.VISIBLE);
                        if (textSeparator != null) textSeparator.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelText != null) labelText.setVisibility(View.GONE);
                        if (textSeparator != null) textSeparator.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    labelText = trackInfoView.findViewById(R.id.album_heading);
                    textSeparator = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelText != null) labelText.setVisibility(View.VISIBLE);
                        if (textSeparator != null) textSeparator.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelText != null) labelText.setVisibility(View.GONE);
                        if (textSeparator != null) textSeparator.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    labelText = trackInfoView.findViewById(R.id.year_heading);
                    textSeparator = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelText != null) labelText.setVisibility(View.VISIBLE);
                        if (textSeparator != null) textSeparator.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelText != null) labelText.setVisibility(View.GONE);
                        if (textSeparator != null) textSeparator.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    labelText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelText != null) labelText.setVisibility(View.VISIBLE);
                        if (textSeparator != null) textSeparator.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelText != null) labelText.setVisibility(View.GONE);
                        if (textSeparator != null) textSeparator.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    labelText = trackInfoView.findViewById(R.id.description_heading);
                    textSeparator = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelText != null) labelText.setVisibility(View.VISIBLE);
                        if (textSeparator != null) textSeparator.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text, since before layout there is no content to scroll; it restores
                            // the saved offset, or 0 after a fresh fetch.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        if (labelText != null) labelText.setVisibility(View.GONE);
                        if (textSeparator != null) textSeparator.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }

                break;
            }

            /* Get and show track information. */
            case 3: {
                // Reads the parked item; the fetch method depends on whether it is a live stream,
                // a bundled asset or a remote file.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadUri is not queried again. It
                        // completes at once with empty metadata.
                        if (isNewUri(item.uri)) {
                            // pendingItem stays set during the fetch, so onSaveInstanceState
                            // records it while the task runs.
                            pendingItem = item;
                            TrackInfoTask.Listener completionListener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onComplete(StreamMetadata result) {
                                        onTrackInfoLoaded(item, result);
                                    }
                                };
                            // New live-stream URI: StreamInfoTask queries it, and any result,
                            // empty or not, comes back through onTrackInfoLoaded.
                            StreamInfoTask task = new StreamInfoTask(completionListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else onTrackInfoLoaded(item, StreamMetadata.empty());
                    }
                    else {
                        /*
                          Start a task to read the track info.
                        */
                        pendingItem = item;
                        TrackInfoTask.Listener completionListener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onComplete(StreamMetadata result) {
                                    onTrackInfoLoaded(item, result);
                                }
                            };
                        // Assets are read through an AssetFileDescriptor, opened here on the
                        // calling thread before the task runs.
                        if (item.isAsset()) {
                            AssetTrackInfoTask parser =
                                new AssetTrackInfoTask(completionListener);
                            infoTask = parser;
                            try {
                                /*
                                  Prefix the file name with the playlist's asset folder.
                                */
                                String source = item.uri;
                                String assetPath = playlist.assetFolder;
                                // Example: assetFolder "music" and uri "a.mp3" open "music/a.mp3";
                                // a null or empty folder opens "a.mp3" as given.
                                String filename = assetPath != null && !"".equals(assetPath) ?
                                    assetPath + "/" + source : source;
                                // openFd throws an IOException, caught below, when the asset is
                                // missing or is stored compressed.
                                parser.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e) {
                                // A failed open still completes the flow: the task is dropped and
                                // onTrackInfoLoaded gets null, so the dialog shows only the item's
                                // own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                onTrackInfoLoaded(item, null);
                                            }
                                        });
                                }
                            }
                        }
                        else {
                            // Any item that is neither an asset nor a live stream is fetched by
                            // its URI with RemoteTrackInfoTask.
                            RemoteTrackInfoTask parser =
                                new RemoteTrackInfoTask(completionListener);
                            infoTask = parser;
                            parser.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no parked item the empty progress dialog is removed; posting defers the
                    // removal until this callback has returned.
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
      Continue setting the ringtone when returning from the write settings screen.
    */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If access is now granted and a request is
        // pending, the flow moves into the storage-permission step; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 &&
                    pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType,
                                              pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
      Returns true if this device supports setting the ringtone to play when an
      incoming call arrives.
    */
    private boolean isPhoneCapable() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // With no TelephonyManager the device is treated as phone-capable.
        if (telMgr == null) return true;
        // PHONE_TYPE_NONE marks a device without a voice radio, such as a Wi-Fi-only tablet, so
        // the ringtone entry is hidden and rejected there.
        return(telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
      Sends an intent to SetRingtoneService, which runs on a background thread,
      to read the file and set the ringtone.
    */
    private void setDeviceRingtone(int trackIndex,
                                   int ringtoneType) {
        /*
          Make sure external storage is present.
        */
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The message names the sound type through getRingtoneTypeName.
            Toast.makeText(this, getString(
                               R.string.unable_to_set_no_external_storage,
                               getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        // Checks run in order: storage mounted, playlist present, index valid and item present,
        // item not a live stream, and telephony when the type is TYPE_RINGTONE. Each failure shows
        // a toast and stops; otherwise SetRingtoneService gets the item, the asset folder and the
        // type, and its answer arrives as a broadcast to SetRingtoneReceiver.
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                /*
                  Can't set a live stream as the ringtone.
                */
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                                       R.string.unable_to_set_live_stream,
                                       getRingtoneTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                /*
                  Can't set ringtone on a device without telephony.
                */
                else if (!isPhoneCapable() &&
                         ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                /*
                  Start the SetRingtoneService.
                */
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvitix.americangospelmusic.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dalvitix.americangospelmusic.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                intent.putExtra("com.dalvitix.americangospelmusic.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                startService(intent);
            }
            else Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
    }

    /**
      Returns the display name for the given ringtone type.
    */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names, and every caller in
        // this class passes one of them; any other value throws IllegalArgumentException.
        String typeString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeString;
    }

    /**
      Returns the "Now Playing" text to share with other apps.
    */
    private String getNowPlayingText(AudioItem currentItem) {
        // Builds share text. With a title: the title, then artist, album and track joined by ", "
        // in parentheses when any of them exists, then the URI if the item is a URL. Example:
        // title "Hymn", artist "Choir", no album, track "3" gives "Hymn (Choir, 3)". Without a
        // title only the URI is used.
        String msg = "";
        if (currentItem != null) {
            String audioName = currentItem.title;
            if (audioName != null && audioName.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String track = currentItem.track;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveTrack = track != null && track.length() > 0;
                if (haveArtist || haveAlbum || haveTrack) {
                    msg = audioName + " (";
                    if (haveArtist) {
                        msg += artist;
                        if (haveAlbum) msg += ", " + album;
                        if (haveTrack) msg += ", " + track;
                    } else if (haveAlbum) {
                        msg += album;
                        if (haveTrack) msg += ", " + track;
                    } else if (haveTrack) msg += track;
                    msg += ")";
                } else {
                    msg = audioName;
                }

                // Append the URL if the item has one.
                if (currentItem.isUrl()) {
                    if (msg.length() > 0) msg += " ";
                    msg += currentItem.uri;
                }
            }
            else { // Just the URI.
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    msg = currentItem.uri;
                }
            }
        }
        // The result is always passed through the listening_to format, including when msg is still
        // empty (null item, or no title and no URI).
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
      Process clicks on the player controls.
    */
    @Override
    public void onClick(View v) {
        // Play, pause and stop forward intents to the service; previous and next either drive the
        // service or, when it is playing something else, only move the local cursor; the two
        // indicators cycle shuffle and repeat.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this playlist first, so the service switches to it even if
                    // it was playing another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.dalvitix.americangospelmusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.americangospelmusic.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn to show it,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Next mirrors previous; locally the cursor advances with
                    // AdvanceReason.MANUAL.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
                // toast naming the new state.
                Playlist.PlayMode mode = getPlaylistMode();
                String toastMessage;
                Playlist.PlayMode newMode;
                if (mode == Playlist.PlayMode.SEQUENTIAL) {
                    newMode = Playlist.PlayMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = Playlist.PlayMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, toastMessage);
            }
            else if (id == R.id.indicator_repeat) {
                String msg = "";
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the toast describes the
                // mode being switched to. getRepeatMode never returns null, so the switch always
                // has a value.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF: // Repeat is turned off.
                        msg = getString(R.string.repeating_current_song);
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case ONE_TRACK: // Repeating this track.
                        msg = getString(R.string.repeating_all_songs);
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case ALL_TRACKS: // Repeating all tracks.
                        msg = getString(R.string.repeat_is_off);
                        repeat = Playlist.RepeatMode.OFF;
                        break;
                    // A RepeatMode constant not listed above is ignored and nothing changes.
                    default:
                        return;
                }

                setRepeatMode(repeat, msg);
            }
        }
    }

    /**
      Put the refresh icon in progress mode.
    */
    private void startRefreshAnimation() {
        // Once the refresh menu item exists, its action view is expanded as the progress indicator
        // and the deferred flag is cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
            return;
        }
        /*
          Otherwise start the animation once the menu is ready.
        */
        progressPending = true;
    }

    /**
      Stop the progress animation and change the icon back to the
      refresh icon.
    */
    private void stopRefreshAnimation() {
        // Collapses the action view back to the plain refresh icon if the item exists; the
        // deferred flag is cleared either way, so a refresh that ends before the menu is built
        // never starts an animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
      Update this Activity to track what is playing.
    */
    private void updateTrack() {
        // Title, play time and buttons are refreshed only while the service plays this playlist;
        // otherwise the screen is left as it was.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The now-playing text is reapplied only after titleView was cleared by onStop or
                // playTrack; otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep the title current.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // A position of -1 means the service has none yet and is shown as "0:00".
                int position = audioService.getPosition();
                if (position != -1) setTimeText(TimeFormatter.format(position));
                else setTimeText("0:00");

                /*
                  Keep the play time updating.
                */
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the one-second progressUpdater loop, which ends by itself when
                    // playback stops.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else setTimeText("0:00");

            // Runs whether or not there is a current track, so in this branch the buttons match
            // the service state.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
      Start the service to load the playlist, if it is not older than the
      given age.
    */
    private void loadPlaylist(long maxValidMillis) {
        // PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and calls expandPlaylist
        // on PLAYLIST_NOT_LOADED. The file name matches the one used for saving and expanding.
        Intent intent = new Intent("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.action.LOAD", null,
                                   this, Radio257170_PlaylistManager.class);
        intent.putExtra("com.dalvitix.americangospelmusic.PlaylistManager.extra.FILENAME", "Radio257170_playlist.json");
        // The maximum age comes from the caller: DAY_IN_MILLIS normally, 0 from onCreate when a
        // track info dialog is being restored.
        intent.putExtra("com.dalvitix.americangospelmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxValidMillis);
        startService(intent);
    }

    /**
      Save the current playlist.
    */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.action.SAVE", null,
                                   this, Radio257170_PlaylistManager.class);
        intent.putExtra("com.dalvitix.americangospelmusic.PlaylistManager.extra.FILENAME", "Radio257170_playlist.json");
        // The manager's static current playlist is replaced before the SAVE request is sent.
        Radio257170_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
      Show the correct playing buttons.
    */
    private void updatePlayButtons(boolean isPlaying) {
        // One of play and pause is visible at a time: pause only when the playing flag is true and
        // the service is on this playlist. Stop is not touched.
        boolean playingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingThis) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThis) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused: setText replaces its
            // message and show brings it back up.
            if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTimeText(String timeText) {
        // Looks the label up on first use; a layout without time_current leaves the text unshown.
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(timeText);
    }

    private void setTitleText(String title) {
        // statusText remembers the last title for saving and for the no_track comparisons in
        // AudioServiceReceiver.
        statusText = title;

        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
      Returns true if the cached file at the given path exists.
    */
    private boolean cachedFileExists(String path) {
        // Resolves the cache's file name to a full path through the cache service; false when
        // there is no service or the name is null or empty.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
      Fills in the track info fields shown in the track info dialog.
    */
    private void setTrackInfo(AudioItem item, StreamMetadata info) {
        // Fills the dialog fields from the item and, when real metadata exists, from the stream;
        // the shared empty instance counts as no metadata.
        if (info != null && info != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: item "Station One" and song "Tune" give "Station One", a blank line,
                // then "Tune".
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else trackInfoTitle = item.title;
            // One line each for online or offline (a non-zero status means online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, joined by the
            // platform line separator.
            trackInfoShoutcast = getString((info.status != 0) ?
                                           R.string.metadata_status_online :
                                           R.string.metadata_status_offline) + separator +
                getString(R.string.metadata_current_listeners,
                          Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                separator +
                getString(R.string.metadata_peak_listeners,
                          Integer.valueOf(info.peakListeners)) + separator +
                getString(R.string.metadata_max_listeners,
                          Integer.valueOf(info.maxListeners)) + separator +
                getString(R.string.metadata_bitrate,
                          Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on every call, so onPrepareDialog hides those rows;
        // the description always comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
      Stops blinking the play time and shows it.
    */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            BlinkTimer timer = blinkTimer;
            // Removes any queued tick, marks the timer stopped so startBlinking can post again,
            // and forces the time visible so it is not left hidden mid-blink.
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looked up lazily from R.id.seekbar, and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
      Starts blinking the play time.
    */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            // The running flag keeps repeated Paused broadcasts from queuing a second tick.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF when there is no playlist or it has no repeat mode.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
      Keeps the current track of a new playlist in step with the audio service
      and hands the playlist to the service.
    */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Before handing a new playlist to the service, this keeps its current index on the track
        // the service is actually playing, then copies the player state and installs it in the
        // service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The local playlist counts as unchanged when it is the service's instance or
                // matches it in title, id, update mode, asset folder, play mode, expand state,
                // repeat mode, timestamp, items and path; then no index repair is needed.
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualityUtils.equal(servicePlaylist.title, current.title)
                                || !EqualityUtils.equal(servicePlaylist.id, current.id)
                                || !EqualityUtils.equal(servicePlaylist.updateMode, current.updateMode)
                                || !EqualityUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
                                || !EqualityUtils.equal(servicePlaylist.playMode, current.playMode)
                                || !EqualityUtils.equal(servicePlaylist.expandState, current.expandState)
                                || !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualityUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !EqualityUtils.equal(servicePlaylist.items, current.items)
                                || !EqualityUtils.equal(servicePlaylist.path, current.path)) {
                            same = false;
                        }
                    } else {
                        // A null local playlist fails the instanceof test and counts as different.
                        same = false;
                    }
                }
                if (!same) {
                    // If the service's playlist is unrelated to the new one, nothing is changed
                    // and the service keeps its own playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        playingIndex = -1;
                        if (playingItem != null) {
                            // Look for the same item first.
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; ++i) {
                                    if (playingItem.equals(newPlaylist.items.get(i))) {
                                        playingIndex = i;
                                        break;
                                    }
                                }
                            }
                            // If not found, look for the same URI.
                            if (playingIndex == -1) {
                                String playingUri = playingItem.uri;
                                if (newPlaylist.items != null && playingUri != null) {
                                    for (int i = 0, n = newPlaylist.items.size(); i < n; ++i) {
                                        if (playingUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            playingIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A search that found nothing leaves -1, which is not a valid index, so the
                    // new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new playlist takes the service's player state, which savePreferences later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            // Also runs when the service had no playlist, making the new one its playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed feature switches for this screen: seeking off, time display on, now-playing text on,
     * caching off.
     */
    private static boolean seekingEnabled() {
        return false;
    }

    private static boolean timeDisplayEnabled() {
        return true;
    }

    private static boolean nowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returning false here makes onServiceConnected turn auto-resume off.
     */
    private static boolean cachingEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        // Identifies this screen to the base class as the "Radio" kind.
        return "Radio";
    }

    /**
     * Empty override: nothing runs on this hint, and the base implementation is not called.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
      The receiver for the set ringtone service.
    */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both SetRingtoneService actions are recognized, and neither triggers any work here.
            String action = intent.getAction();
            if ("com.dalvitix.americangospelmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.americangospelmusic.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
      The receiver for PlaylistManager broadcasts.
    */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        /**
         * Both LOADED and EXPANDED take the manager's static current playlist, carry over this
         * screen's repeat and shuffle modes, sync it with the service and redraw the list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service follows this screen if it has
                // no playlist or one that isSameAs the old one, and only then is the new playlist
                // forced onto it below.
                boolean followsOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Captured from the old playlist so a reload does not change the modes chosen
                // here.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.PlayMode oldShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio257170_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.playMode = oldShuffle;
                    // syncWithServicePlaylist fixes the current index before refreshAdapter, so
                    // the list is drawn with the index the service is on.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved back at once; the expanded path below does not
                    // save, because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (followsOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    seekingEnabled();
                    timeDisplayEnabled();
                    updateTrack();

                    // Start blinking the play time if the audio service is already paused.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    cachingEnabled();
                }
            }
            else if ("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean followsOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.PlayMode oldShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio257170_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.playMode = oldShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (followsOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    cachingEnabled();
                }
                // Stops even when no new playlist arrived, so the spinner does not outlive the
                // request.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.americangospelmusic.Radio257170.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name, and valueOf throws on an unknown
                // name. Only ERROR_EXPANDING has an effect: the refresh animation stops.
                String playlistStatus = intent.getStringExtra("com.dalvitix.americangospelmusic.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
      The receiver for the audio cache service.
    */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            cachingEnabled();
        }
    }

    /**
      The receiver for the audio service.
    */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * State changes update buttons, progress and blinking; position and now-playing text
         * update the labels; errors replace the title. Nothing happens while the service plays
         * another playlist or is not bound.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            /*
              We ignore everything if the audio service is playing something
              else.
            */
            if (!isPlayingThisPlaylist()) return;

            if ("com.dalvitix.americangospelmusic.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra holds an AudioService.State constant name.
                String state = intent.getStringExtra("com.dalvitix.americangospelmusic.extra.STATE");
                switch (AudioService.State.valueOf(state)) {
                    // Preparing: show the track title and the pause button, stop blinking and zero
                    // the progress.
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        // Show the play button.
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopped clears the title to "" unless it is the no_track text, which
                        // stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        seekingEnabled();
                        timeDisplayEnabled();
                        // Playing: updateTrack restarts the one-second time updates and the pause
                        // button shows.
                        updateTrack();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // Blink the play time while paused.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                /*
                  Update the list so the user can see the current track has
                  changed.
                */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.americangospelmusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing and is formatted
                    // through TimeFormatter.
                    int position = intent.getIntExtra("com.dalvitix.americangospelmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
                else {
                    timeDisplayEnabled();
                    int position = intent.getIntExtra("com.dalvitix.americangospelmusic.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            }
            else if ("com.dalvitix.americangospelmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingTextEnabled();
                String text = intent.getStringExtra("com.dalvitix.americangospelmusic.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: a stopped service with "Song A" on screen
                // and new text "Song B" gives "", keeping the stopped screen blank; with the
                // no_track text on screen, the new text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            }
            else if ("com.dalvitix.americangospelmusic.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.americangospelmusic.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.dalvitix.americangospelmusic.extra.ERROR_MESSAGE");
                if (error != null) setTitleText(error);
            }
        }
    }

    /**
      Task that brings the cache state of the playlist's tracks up to date
      with the files on storage and the audio service's state.
    */
    final class CacheRefreshTask
        extends AsyncTask
    {
        // Reference to the calling Activity.
        Radio257170 activity;

        /**
         * CacheRefreshTask reconciles cache entries with storage off the main thread. activity
         * must be set before execute, since doInBackground reads the playlist and services through
         * it. onPostExecute redraws the list only when the task was not cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object param)
        {
            Boolean result = (Boolean)param;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] notUsed)
        {
            // Whether we updated anything in the cache.
            boolean cacheObjectChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {

                // Storage counts as present when mounted read-write or read-only, since only the
                // existence of cached files is checked.
                String state = Environment.getExternalStorageState();
                boolean externalStorage = Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // StorageChecker decides whether entries left QUEUED may be queued again.
                boolean cacheAvailable = StorageChecker.isAvailable();

                if (activity.audioService != null) {
                    // The service's current item is used only if the service plays this playlist;
                    // otherwise AudioItem.empty() is compared, and the current-track status
                    // updates below are skipped.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel ends it early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean isCurrentItem = false;
                            if (currentItem != null && item.uri != null &&
                                currentItem.uri != null) {
                                // URIs are compared after normalizeUri and ignoring case.
                                isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }

                            if (activity.cacheService.hasEntry(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);

                                /*
                                  Make sure that the downloaded track is still there.
                                */
                                if (cacheItem.downloaded) {
                                    // A downloaded flag whose file is gone, or whose storage is
                                    // absent, is cleared. The reverse case, DOWNLOADED status
                                    // without the flag, sets the flag if the file exists and
                                    // otherwise drops the status back to READY.
                                    if (!(externalStorage && activity.cachedFileExists(cacheItem.localFileName))) {
                                        activity.cacheService.setDownloaded(sourceUri, false);
                                        cacheObjectChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (externalStorage && activity.cachedFileExists(cacheItem.localFileName)) {
                                        activity.cacheService.setDownloaded(sourceUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.Status.READY);
                                    }
                                    cacheObjectChanged = true;
                                }

                                CacheItem.Status existingState = cacheItem.state;
                                // Entries left QUEUED are queued again when storage is available,
                                // but only for downloadable items that are not live streams.
                                if (cacheAvailable && existingState == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((existingState == CacheItem.Status.PLAYING ||
                                          existingState == CacheItem.Status.STREAMING) &&
                                         (!samePlaylist || !isCurrentItem)) {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    activity.cacheService.setStatus(sourceUri, CacheItem.Status.STOPPED);
                                    cacheObjectChanged = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.Status.PLAYING);
                                    }
                                    cacheObjectChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(sourceUri, CacheItem.Status.PAUSED);
                                    cacheObjectChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file-existence checks run; continue skips entries
                    // that need no change, so cacheObjectChanged is set only for real updates.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (activity.cacheService.hasEntry(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                if (cacheItem.downloaded) {
                                    if (externalStorage && activity.cachedFileExists(cacheItem.localFileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(sourceUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorage && activity.cachedFileExists(cacheItem.localFileName)) {
                                        activity.cacheService.setDownloaded(sourceUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.Status.READY);
                                    }
                                }
                                cacheObjectChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed for the raw AsyncTask; onPostExecute casts it back to Boolean.
            return(new Boolean(cacheObjectChanged));
        }

        /**
         * Cancellation needs no cleanup; AsyncTask does not call onPostExecute for a cancelled
         * task, so no redraw follows.
         */
        @Override
        protected final void onCancelled()
        {    }
    }
}

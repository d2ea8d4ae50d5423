/*
 * Exercises the radio screen end to end through Host: taps, clicks and context-menu picks are
 * followed by settle, and pass moves the main looper's clock so timed work runs. The Before method
 * registers an hour-long stream for each of the three stations, which individual tests override
 * with shorter or failing ones. Network-dependent paths talk to a small HTTP server on the
 * stations' port, started with serve and closed by try-with-resources so the port is free again.
 * Background results are awaited with Host.waitFor, and the service is read through Host.service
 * after the screen has started it.
 */
package com.dalvitix.americangospelmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback, track info, the notification and the ringtone service, through the radio screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Station n plays STATION + n, e.g. Station Three plays ".../station3"; the port is also the
     * one serve listens on.
     */
    static final String STATION = "http://localhost:8757/station";

    @Before
    public void streams() {
        // MediaInfo takes a duration and a preparation delay: one hour, ready at once.
        for (int i = 1; i <= 3; i++) stream(i, new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    static void stream(int station, ShadowMediaPlayer.MediaInfo info) {
        // Registered per URI, so a later call for the same station replaces what the Before method
        // set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + station), info);
    }

    static String text(Radio257170 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Radio257170 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Radio257170 screen, int id) {
        screen.findViewById(id).performClick();
        // Settles so that service starts and posted UI updates are done before the caller asserts.
        Host.settle();
    }

    static void tap(Radio257170 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Host.settle();
    }

    static void pass(long millis) {
        // Advances the main looper's clock, running tasks due within it, e.g. pass(2000) moves
        // playback time to two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    static void contextItem(Radio257170 screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every entry of the group is picked; FEATURE_CONTEXT_MENU routes the pick to the
            // screen's context-item handling. The tests use group 6 for track info and group 4 for
            // sharing.
            if (item.getGroupId() == group) screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        }
        Host.settle();
    }

    /** Waits for the track info dialog with the given title and returns it. */
    static Dialog infoDialog(String title) {
        // The title is the station name, and with a song also a blank line and the song title; it
        // may arrive only after a background fetch.
        Host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            View text = d != null ? d.findViewById(R.id.title_text) : null;
            return text != null && title.equals(((TextView) text).getText().toString());
        }, 20000);
        return ShadowDialog.getLatestDialog();
    }

    /** A stand-in server on the stations' port answering every request with body; it quits after 20 s idle. */
    static ServerSocket serve(String body) throws IOException {
        // Loopback only, backlog 10; binding fails if another test's server still holds the port.
        ServerSocket server = new ServerSocket(8757, 10, InetAddress.getLoopbackAddress());
        // accept throws SocketTimeoutException, an IOException, after 20 s without a request,
        // which ends the thread below.
        server.setSoTimeout(20000);
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server) {
                while (true) {
                    try (Socket c = s.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        // Skips the request line and headers up to the blank line without reading
                        // them.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                        // HTTP/1.0 with the socket closed afterwards, so the body ends where the
                        // connection ends.
                        c.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + body)
                                .getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // closed or idle too long: the server ends
            }
        });
        // Daemon, so a server still waiting on accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** A tap or Play plays through the service; title, time and buttons follow it. */
    @Test
    public void playsStationsThroughTheService() {
        Radio257170 screen = Host.launch(Radio257170.class, null).get();
        AudioService service = Host.service(AudioService.class);
        // Row 2 is the third station.
        tap(screen, 2);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(STATION + 3, service.getCurrentItem().uri);
        assertEquals("Station Three", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        pass(2000);
        // Two seconds of played time show as "0:02".
        assertEquals("0:02", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(screen, R.id.play));
        // While paused the time blinks: hidden 600 ms after pausing, shown again by 1100 ms.
        pass(600);
        assertFalse(shown(screen, R.id.time_current));
        pass(500);
        assertTrue(shown(screen, R.id.time_current));
        click(screen, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // At least 2000 because Play resumes from the paused position instead of starting over.
        assertTrue(service.getPosition() >= 2000);

        // Next after the last station and previous before the first wrap around.
        click(screen, R.id.next);
        assertEquals("Station One", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Station Three", text(screen, R.id.track_title));

        click(screen, R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stop clears the title to an empty string.
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    /** Track info shows the SHOUTCAST figures, or only the title without a server; Share sends the station. */
    @Test
    public void contextMenuShowsTrackInfoAndShares() throws IOException {
        Radio257170 screen = Host.launch(Radio257170.class, null).get();
        Dialog info;
        // The seven figures map, by the expected text below, to listeners 5, status 1 (online),
        // peak 9, max 100, unique 3, bitrate 128 and the title; the title keeps its comma and
        // &amp; is decoded to &.
        try (ServerSocket server = serve("<html><body>5,1,9,100,3,128,Hymn &amp; Psalm, Live</body></html>")) {
            contextItem(screen, 1, 6);
            // Row 1 is Station Two; the server is closed once its dialog has arrived.
            info = infoDialog("Station Two\n\nHymn & Psalm, Live");
        }
        assertEquals("Stream is online\nListeners: 5 (3 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        assertEquals("Placeholder station two", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Robolectric prepares a managed dialog only when it creates it, so the shown one goes first.
        screen.removeDialog(2);
        // No server is listening any more, so Station One's figures cannot be fetched.
        contextItem(screen, 0, 6);
        info = infoDialog("Station One");
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        contextItem(screen, 0, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is "Listening to", the title, then the station URI.
        assertEquals("Listening to Station One " + STATION + 1, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The notification brings the screen back and playback goes on untouched. */
    @Test
    public void notificationReopensTheScreenWithoutRestarting() {
        ActivityController<Radio257170> first = Host.launch(Radio257170.class, null);
        tap(first.get(), 1);
        pass(3000);
        // The screen is torn down entirely; the started service keeps running.
        first.pause().stop().destroy();
        AudioService service = Host.service(AudioService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Station Two", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The saved intent is what the notification would send when tapped.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio257170.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        Radio257170 screen = Host.launch(Radio257170.class, back).get();
        // Same instance: reopening the screen neither restarts nor replaces the service.
        assertSame(service, Host.service(AudioService.class));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(STATION + 2, service.getCurrentItem().uri);
        // At least the 3000 ms played before the screen closed.
        assertTrue(service.getPosition() >= 3000);
        assertEquals("Station Two", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
    }

    /** SetRingtoneService, started as setDeviceRingtone starts it, copies the track and sets the sound. */
    @Test
    public void ringtoneServiceSetsTheSound() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "http://localhost:8757/hymn.mp3";
        builder.title = "Hymn";
        builder.type = AudioItem.TrackType.REMOTE_FILE;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, builder.build());
        // An explicitly null folder, as the screen passes it.
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, (String) null);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // Lets a lookup of the mp3 extension give audio/mpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        try (ServerSocket server = serve("hymn bytes")) {
            app.startService(intent);
            // Waits until the service has copied the file and set the default notification sound.
            Host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null, 20000);
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor c = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The copied file lies under the notifications directory of shared storage.
            assertTrue(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        }
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            // The stored file holds exactly the body the server sent.
            assertEquals("hymn bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The end of a track follows the repeat mode (the stored one, then the menu's); Play with no current track starts the first. */
    @Test
    public void trackEndFollowsTheRepeatMode() {
        // Station Three now ends after one second.
        stream(3, new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The repeat mode is read from this preferences file at start-up, so it is written before
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dalvitix.americangospelmusic.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Radio257170 screen = Host.launch(Radio257170.class, null).get();
        AudioService service = Host.service(AudioService.class);
        tap(screen, 2);
        // Station Three ends and ALL_TRACKS wraps round to Station One.
        pass(1000);
        assertEquals(STATION + 1, service.getCurrentItem().uri);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // With repeat single, Station Three restarts itself when it ends and keeps playing.
        tap(screen, 2);
        pass(1000);
        assertEquals(STATION + 3, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the replayed Station Three ends and playback stops.
        pass(1000);
        assertEquals(AudioService.State.Stopped, service.getState());

        // Index -1 leaves no current track.
        service.getPlaylist().setCurrentIndex(-1);
        click(screen, R.id.play);
        assertEquals(STATION + 1, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    /** A source that cannot be opened, or a player that fails while playing, stops playback and shows in the title. */
    @Test
    public void playerErrorsShowInTheTitle() {
        // Opening Station Two throws at once, so playback never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STATION + 2), new IOException("refused"));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3600000, 0);
        // Station Three starts, then fails 500 ms in with an I/O error.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        stream(3, failing);
        Radio257170 screen = Host.launch(Radio257170.class, null).get();
        AudioService service = Host.service(AudioService.class);
        tap(screen, 1);
        assertEquals(AudioService.State.Stopped, service.getState());
        // The title takes the form "Unable to play" plus the station name.
        assertEquals("Unable to play Station Two", text(screen, R.id.track_title));

        tap(screen, 2);
        assertEquals(AudioService.State.Playing, service.getState());
        pass(500);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Station Three", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    /** A running service takes up the manager's new instance of the playlist it plays, with its track and state. */
    @Test
    public void serviceTakesUpTheReloadedPlaylist() {
        ActivityController<Radio257170> screen = Host.launch(Radio257170.class, null);
        tap(screen.get(), 1);
        // The click starts the load, and leaving the screen before it ends means the old
        // three-entry playlist is still current.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh); // left before the expanded list arrives
        screen.pause().stop();
        Host.settle();
        AudioService service = Host.service(AudioService.class);
        Playlist old = service.getPlaylist();
        assertSame(Radio257170_PlaylistManager.getCurrentPlaylist(), old);
        assertEquals(3, old.size());
        assertEquals(1, old.getCurrentIndex());
        // Loads the same file again, which gives the manager a new Playlist instance.
        screen.get().startService(Radio257170_PlaylistManager.createLoadIntent(screen.get(), "Radio257170_playlist.json"));
        Host.settle();
        Playlist loaded = Radio257170_PlaylistManager.getCurrentPlaylist();
        assertNotSame(old, loaded);
        assertSame(loaded, service.getPlaylist());
        // The new instance takes over the playing track's index and player state.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, loaded.playerState);
    }

    /** A SHOUTCAST page needs its seven figures; an offline server has status 0 and may have no title. */
    @Test
    public void streamInfoReadsSevenFigures() {
        // Seven fields with an empty seventh: status 0, peak 9 and an empty title.
        StreamMetadata offline = StreamInfoTask.parse("<html><body>0,0,9,100,2,0,</body></html>");
        assertEquals(0, offline.status);
        assertEquals(9, offline.peakListeners);
        assertEquals("", offline.getSongTitle());
        // Too few fields, or a first field that is not a number, give the shared empty instance.
        assertSame(StreamMetadata.empty(), StreamInfoTask.parse("<html><body>Server busy</body></html>"));
        assertSame(StreamMetadata.empty(), StreamInfoTask.parse("<html><body>x,1,9,100,3,128,Song</body></html>"));
    }

    /** A track that cannot be fetched sets no sound, and the service broadcasts ERROR. */
    @Test
    public void ringtoneServiceReportsAnError() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // With the DEFAULT category added, the filter matches broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        AudioItem.Builder builder = new AudioItem.Builder();
        // No server is started in this test, so fetching this URI fails.
        builder.uri = "http://localhost:8757/missing.mp3";
        builder.type = AudioItem.TrackType.REMOTE_FILE;
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, builder.build())
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        Host.waitFor(() -> !actions.isEmpty(), 20000);
        // Exactly one broadcast, and it is ERROR, not RINGTONE_SET.
        assertEquals(Arrays.asList(SetRingtoneService.ERROR), actions);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Nothing was inserted into any content provider.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    /** A file's own title tag is its song title; a file that cannot be read gives the empty metadata. */
    @Test
    public void fileTrackInfoReadsTheTitleTag() {
        // Metadata is keyed by the URL string the task opens.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8757/hymn.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Amazing Grace");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8757/gone.mp3"), new IllegalArgumentException());
        List<StreamMetadata> results = new ArrayList<>();
        new RemoteTrackInfoTask(results::add).execute("http://localhost:8757/hymn.mp3");
        new RemoteTrackInfoTask(results::add).execute("http://localhost:8757/gone.mp3");
        // Results are delivered back through settle; the asserts below take them in the order the
        // tasks were started.
        Host.waitFor(() -> results.size() == 2, 20000);
        assertEquals("Amazing Grace", results.get(0).getSongTitle());
        // A file that cannot be read gives the shared empty instance itself.
        assertSame(StreamMetadata.empty(), results.get(1));
    }
}

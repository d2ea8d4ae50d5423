/*
 * Drives the Radio257170 activity under Robolectric through its lifecycle and checks what it shows
 * and stores. Before each test the three station streams are registered with ShadowMediaPlayer so
 * playback can start without a network. Helpers read row titles and the held Playlist from the
 * RecyclerView's adapter. The leave helper pauses, stops and destroys a screen, then lets pending
 * work finish through Host.settle, so the next launch sees whatever file was saved. Several tests
 * edit that saved JSON between launches to tell a loaded playlist from a freshly expanded one.
 */
package com.dalvitix.americangospelmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The radio screen: its station list, the playlist manager behind it and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    private static final String FILE = "Radio257170_playlist.json";
    /**
     * Titles that a fresh expansion shows, in list order; comparing rows against this list tells
     * an expanded playlist from one loaded out of an edited file.
     */
    private static final List<String> STATIONS = List.of("Station One", "Station Two", "Station Three");

    @Before
    public void streams() {
        for (int i = 1; i <= 3; i++) {
            // Each stream gets a duration and a zero preparation delay, so the shadow player
            // prepares it at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8757/station" + i),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    private static RecyclerView list(Radio257170 screen) {
        return screen.findViewById(R.id.recycler);
    }

    /** The titles the station list shows. */
    private static List<String> rows(Radio257170 screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private static Playlist playlist(Radio257170 screen) {
        // The adapter holds the Playlist currently shown; comparing instances shows whether that
        // playlist was replaced.
        return ((PlaylistAdapter) list(screen).getAdapter()).playlist;
    }

    private static void leave(ActivityController<Radio257170> c) {
        // Teardown runs pause, stop, destroy in lifecycle order, and settle lets the save on the
        // way out finish before the next launch.
        c.pause().stop().destroy();
        Host.settle();
    }

    private static void rename(File file, String from, String to) throws IOException {
        // Rewrites the saved file in place, replacing every occurrence of from; writing also
        // leaves the modification time current, so the file does not count as stale.
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** The launcher opens the screen with the stations; the list position is kept. */
    @Test
    public void opensWithTheStationsAndKeepsTheListPosition() {
        ActivityController<Radio257170> first = Host.launch(Radio257170.class, null);
        assertEquals(STATIONS, rows(first.get()));
        // Scrolling to row 2 and settling gives a first fully visible position above 0, which the
        // next launch must restore.
        list(first.get()).setSelection(2);
        Host.settle();
        int kept = first.get().layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(kept > 0);
        leave(first);

        Radio257170 again = Host.launch(Radio257170.class, null).get();
        assertEquals(kept, again.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    /** Expand and save first; load the saved file later; a stale file is expanded again. */
    @Test
    public void managerExpandsAndSavesThenLoadsTheFileUnlessItIsStale() throws IOException {
        ActivityController<Radio257170> first = Host.launch(Radio257170.class, null);
        File file = first.get().getFileStreamPath(FILE);
        // The first launch has already expanded the playlist and written FILE.
        assertTrue(file.exists());
        assertEquals(STATIONS, rows(first.get()));
        leave(first);

        // Changing a title in the file marks what comes from disk: if the next launch shows Saved
        // One, it loaded rather than expanded.
        rename(file, "Station One", "Saved One");
        ActivityController<Radio257170> later = Host.launch(Radio257170.class, null);
        assertEquals("Saved One", rows(later.get()).get(0));
        leave(later);

        // Backdating by two days makes the file stale, so this launch expands again; the original
        // titles and a recent modification time show the file was rewritten.
        file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Radio257170 stale = Host.launch(Radio257170.class, null).get();
        assertEquals(STATIONS, rows(stale));
        assertTrue(file.lastModified() > System.currentTimeMillis() - 60000L);
        assertEquals(PlaylistStatus.SAVED, Radio257170_PlaylistManager.getStatus(stale));
    }

    /** Refresh expands the playlist again, showing progress until the new list arrives. */
    @Test
    public void refreshExpandsAgainWithProgress() {
        Radio257170 screen = Host.launch(Radio257170.class, null).get();
        Playlist before = playlist(screen);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Selecting Refresh expands its action view as a progress sign until settle delivers the
        // new playlist.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        Host.settle();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        // The adapter receives a new Playlist object that is still the same playlist by id and
        // path.
        assertNotSame(before, playlist(screen));
        assertTrue(playlist(screen).isSameAs(before));
        assertEquals(STATIONS, rows(screen));
    }

    /** Radio257170's own LOAD request (on return, after a save) reaches the manager and back. */
    @Test
    public void returningReloadsTheSavedPlaylistThroughTheManager() throws IOException {
        ActivityController<Radio257170> c = Host.launch(Radio257170.class, null);
        // Stopping without destroying keeps the activity, and the status check confirms the
        // playlist was saved on the way out.
        c.pause().stop();
        Host.settle();
        assertEquals(PlaylistStatus.SAVED, Radio257170_PlaylistManager.getStatus(c.get()));
        rename(c.get().getFileStreamPath(FILE), "Station Two", "Reloaded Two");
        // Restart and resume send the screen's LOAD request; settle lets the edited file be read
        // and handed back to the list.
        c.restart().resume();
        Host.settle();
        assertEquals("Reloaded Two", rows(c.get()).get(1));
    }

    /** Repeat and shuffle are stored and applied; Share, Stop and go-to-current do their part. */
    @Test
    public void optionsMenuSetsModesSharesStopsAndShowsTheCurrentTrackToast() {
        Radio257170 screen = Host.launch(Radio257170.class, null).get();
        AudioService service = Host.service(AudioService.class);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // This preferences file holds the modes as enum names under REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.dalvitix.americangospelmusic.AudioActivity", Context.MODE_PRIVATE);

        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(screen).repeatMode);
        // The shuffle setting must reach the service's playlist, not only the screen's copy.
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylist().playMode);
        // the indicator buttons step on from the mode in force
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(screen).repeatMode);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlaylist().playMode);

        assertTrue(service.isPlaying()); // a fresh launch plays the first station
        menu.performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text joins a fixed phrase, the current station's title and its uri.
        assertEquals("Listening to Station One http://localhost:8757/station1", share.getStringExtra(Intent.EXTRA_TEXT));

        menu.performIdentifierAction(R.id.stop, 0);
        // Settle lets the stop reach the service before it is checked.
        Host.settle();
        assertTrue(service.isStopped());

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        // With playback stopped there is no current track, so go-to-current answers with a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}

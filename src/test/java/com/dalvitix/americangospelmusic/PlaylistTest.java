/*
 * Exercises Playlist, its PlaylistExpander and PlaylistFile, and AudioItem directly, without any
 * activity. The stations helper builds a playlist through the expander from parallel arrays. The
 * save helper writes a playlist through PlaylistFile into the app's private file, and load reads
 * that file back into a new Playlist. Round-trip tests must therefore call save before load
 * against the same FILE name. The other tests cover identity by path and id, index bounds, next
 * and previous under the play and repeat modes, and parcelling of a single item.
 */
package com.dalvitix.americangospelmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The rules the playlist manager and the radio screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Shared by save and load so both always address the same private file.
     */
    private static final String FILE = "Radio257170_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds count items through the expander, with item 0 an ASSET and the rest LIVE_STREAM so
     * tests meet both kinds; for count 3 the titles run Station 0, Station 1, Station 2.
     */
    private static Playlist stations(int count, String id) {
        String[] files = new String[count], titles = new String[count], texts = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:8757/station" + i;
            titles[i] = "Station " + i;
            texts[i] = "Description " + i;
            types[i] = i == 0 ? "ASSET" : "LIVE_STREAM";
        }
        // The id and path given here are what isSameAs compares later.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Radio257170/list");
        return expander.withEntries(files, titles, texts, types).build();
    }

    private void save(Playlist plist) throws IOException {
        // MODE_PRIVATE without append replaces any earlier file, and closing the stream at the end
        // of the try flushes the bytes before load reads them.
        try (DataOutputStream dos = new DataOutputStream(context.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(plist).write(dos);
        }
    }

    /**
     * The caller passes the PlaylistFile in so it can read lastModified from the same object after
     * the load.
     */
    private Playlist load(Playlist.PlaylistFile file) throws IOException {
        // The file object must be loaded before the Playlist constructor builds from what it read.
        file.load(context, FILE);
        return new Playlist(file, context);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistWithItsItems() throws IOException {
        Playlist saved = stations(3, "Radio257170");
        // An item field, the repeat mode and the current index are all changed so the round trip
        // proves each one is stored, not rebuilt from defaults.
        saved.items.get(1).artist = "Artist";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        save(saved);
        File file = context.getFileStreamPath(FILE);
        // A fixed modification time lets the test compare task.lastModified exactly.
        file.setLastModified(1_000_000_000_000L);

        Playlist.PlaylistFile task = new Playlist.PlaylistFile();
        Playlist loaded = load(task);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.playlistId, loaded.playlistId);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(1_000_000_000_000L, task.lastModified);
        assertEquals(AudioService.State.Stopped, loaded.playerState);
    }

    @Test
    public void missingFileThrowsFileNotFoundAndABrokenOneAnotherIOException() throws IOException {
        // With no file written yet, loading must fail with FileNotFoundException.
        try {
            load(new Playlist.PlaylistFile());
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Truncated JSON: the file exists but cannot be parsed.
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes());
        }
        try {
            load(new Playlist.PlaylistFile());
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void expanderBuildsItemsFromTheArraysAndTheManagerSeedStaysTheSamePlaylist() {
        // The context constructor gives the seed the manager starts from; its id and path are set
        // by hand before build.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.id = "Radio257170";
        seed.path = "Radio257170/list";
        Playlist plist = seed.build();
        Playlist expanded = new Playlist.PlaylistExpander(plist.playlistId, plist.baseUrl)
                .withEntries(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"about A"}, new String[] {"ASSET"}).build();
        // Expansion keeps the seed's identity, so the expanded list counts as the same playlist as
        // the seed.
        assertTrue(expanded.isSameAs(plist));
        assertEquals(Playlist.PlaylistExpander.ExpandState.EXPANDED, expanded.expandState);
        assertEquals("A", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).isAsset());

        // arrays of different lengths give no tracks
        Playlist.PlaylistExpander uneven = new Playlist.PlaylistExpander("x", "y");
        // Array lengths 1, 0, 0, 0 differ, so build yields zero items rather than failing.
        assertEquals(0, uneven.withEntries(new String[] {"a"}, new String[0], new String[0], new String[0]).build().size());
        // a cancelled expansion stops
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x", "y");
        // Cancelling before withEntries means nothing is added, even though these arrays all have
        // length 1.
        cancelled.cancel();
        assertEquals(0, cancelled.withEntries(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"ASSET"}).build().size());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void isSameAsComparesPathAndIdOnly() {
        Playlist a = stations(3, "Radio257170");
        // Same id and path with a different item count still counts as the same playlist.
        assertTrue(a.isSameAs(stations(1, "Radio257170")));
        assertFalse(a.isSameAs(stations(3, "Other")));
        Playlist otherPath = stations(3, "Radio257170");
        otherPath.path = "elsewhere";
        assertFalse(a.isSameAs(otherPath));
        // null is answered with false rather than an exception.
        assertFalse(a.isSameAs(null));
    }

    @Test
    public void badIndexGivesNoItemAndNoCurrentTrack() {
        Playlist plist = stations(2, "Radio257170");
        // For a two-item list, -1 and 2 fall just outside the valid range 0..1.
        assertNull(plist.getItem(-1));
        assertNull(plist.getItem(2));
        // Setting an index out of range leaves -1, the value used for no current track.
        plist.setCurrentIndex(5);
        assertEquals(-1, plist.getCurrentIndex());
        assertNull(plist.getCurrentItem());
        assertEquals(0, new Playlist.PlaylistExpander("x", "y").build().size());
        assertNull(new Playlist.PlaylistExpander("x", "y").build().getItem(0));
    }

    @Test
    public void nextAndPreviousFollowThePlayAndRepeatModes() {
        Playlist plist = stations(3, "Radio257170");
        plist.setCurrentIndex(2);
        // At index 2 of 3 with repeat off, an end-of-track advance stays on 2, while a MANUAL
        // advance wraps to 0.
        assertEquals(2, plist.next(Playlist.AdvanceReason.END_OF_TRACK)); // repeat off: the list ends
        assertEquals(0, plist.next(Playlist.AdvanceReason.MANUAL));
        // previous from 0 wraps back to 2.
        assertEquals(2, plist.previous());
        plist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS makes an end-of-track advance from the last item, 2, wrap to 0.
        assertEquals(0, plist.next(Playlist.AdvanceReason.END_OF_TRACK));
        plist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current item 0 at the end of a track, but a MANUAL advance still
        // moves on to 1.
        assertEquals(0, plist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, plist.next(Playlist.AdvanceReason.MANUAL));
        plist.playMode = Playlist.PlayMode.SHUFFLE;
        // Shuffle is random, so twenty draws check only that each next index is valid and differs
        // from the one before.
        for (int i = 0; i < 20; i++) {
            int before = plist.getCurrentIndex();
            int after = plist.next(Playlist.AdvanceReason.MANUAL);
            assertTrue(after != before && plist.isValidIndex(after));
        }
        Playlist empty = new Playlist.PlaylistExpander("x", "y").build();
        // An empty playlist answers -1 in both directions.
        assertEquals(-1, empty.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void audioItemSurvivesAParcelAndMatchesTheSameTrack() {
        // Item 1 is a LIVE_STREAM, so the type checks at the end cover that kind.
        AudioItem item = stations(2, "Radio257170").getItem(1);
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        assertEquals(item.hashCode(), copy.hashCode());
        // An upper-case scheme and a trailing slash differ from the item's uri, yet isSame treats
        // both as the same track.
        copy.uri = "HTTP://localhost:8757/station1/";
        assertTrue(AudioItem.isSame(item, copy));
        assertFalse(AudioItem.isSame(item, null));
        assertTrue(item.isUrl() && item.type.isLiveStream() && !item.isDownloadable());
        assertEquals("", AudioItem.normalizeUri(null));
    }
}

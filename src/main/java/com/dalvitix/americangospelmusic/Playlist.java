/*
 * Holds a screen's station list with a current-track cursor and the play and repeat rules that
 * move it. A playlist is built in one of two ways: PlaylistExpander turns four parallel resource
 * arrays into AudioItems and stamps the time, or the JSON constructor reads what PlaylistFile.load
 * has read from app-private storage. PlaylistFile.write serializes a playlist back through toJson.
 * The state fields of both nested classes are volatile, so a cancel set on one thread is seen by
 * work running on another.
 */
package com.dalvitix.americangospelmusic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The stations of a screen. A playlist is identified by its path and id (isSameAs); the manager
 * keeps it as JSON in a private file (PlaylistFile) and builds it from the resource arrays
 * (PlaylistExpander).
 */
public class Playlist {

    public enum UpdateMode { AUTOMATIC }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * One generator shared by all playlists for shuffle picks.
     */
    private static final Random random = new Random();

    public String id;
    /** The same value as id, under the name the manager uses. */
    public String playlistId;
    /** The same value as path, under the name the manager uses. */
    public String baseUrl;
    public String path;
    public String title;
    public String source;
    public String cacheDir;
    public AudioItem.TrackType trackType;
    public String assetFolder;
    public UpdateMode updateMode;
    public PlayMode playMode;
    public RepeatMode repeatMode;
    public PlaylistExpander.ExpandState expandState;
    public long timestamp;
    public List<AudioItem> items;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; it changes only through setCurrentIndex, previous and next.
     */
    private int currentIndex = -1;

    /**
     * Left empty for PlaylistExpander.build, which sets the fields itself.
     */
    Playlist() {
    }

    /** Builds the playlist a PlaylistFile has loaded; a file that does not hold one throws. */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        // json stays null when the file was made for saving, the file was missing, parsing failed
        // or a cancel came during reading, so none of these yields a playlist.
        if (file.json == null) throw new IOException("playlist not loaded");
        try {
            JSONObject json = file.json;
            id = string(json, "id");
            path = string(json, "path");
            playlistId = id;
            baseUrl = path;
            title = string(json, "title");
            source = string(json, "source");
            cacheDir = string(json, "cacheDir");
            assetFolder = string(json, "assetFolder");
            // Enums are stored by name. A name not in the enum makes valueOf throw
            // IllegalArgumentException, which is rethrown as an IOException like a JSON error.
            trackType = json.isNull("trackType") ? null : AudioItem.TrackType.valueOf(json.getString("trackType"));
            updateMode = json.isNull("updateMode") ? null : UpdateMode.valueOf(json.getString("updateMode"));
            playMode = json.isNull("playMode") ? null : PlayMode.valueOf(json.getString("playMode"));
            repeatMode = json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode"));
            expandState = json.isNull("expandState") ? null : PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
            // A missing timestamp reads as 0.
            timestamp = json.optLong("timestamp");
            // Without an items array the list stays null, which size treats as empty.
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                items = new ArrayList<AudioItem>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject itemJson = array.getJSONObject(i);
                    // Only the seven stored fields are restored for each item; the item is built
                    // directly, not through AudioItem.Builder.
                    AudioItem item = new AudioItem();
                    item.uri = string(itemJson, "uri");
                    item.title = string(itemJson, "title");
                    item.description = string(itemJson, "description");
                    item.artist = string(itemJson, "artist");
                    item.album = string(itemJson, "album");
                    item.track = string(itemJson, "track");
                    item.type = itemJson.isNull("type") ? null : AudioItem.TrackType.valueOf(itemJson.getString("type"));
                    items.add(item);
                }
            }
            // Set after the items are in place, so a stored index outside the list, or a missing
            // one, becomes -1.
            setCurrentIndex(json.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * A missing key and an explicit JSON null both read as null.
     */
    private static String string(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * Writes the keys the constructor reads, except that playlistId, baseUrl and playerState are
     * not stored; a null value leaves its key out, which isNull reads back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("path", path);
        json.put("title", title);
        json.put("source", source);
        json.put("cacheDir", cacheDir);
        json.put("assetFolder", assetFolder);
        json.put("trackType", trackType != null ? trackType.name() : null);
        json.put("updateMode", updateMode != null ? updateMode.name() : null);
        json.put("playMode", playMode != null ? playMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("expandState", expandState != null ? expandState.name() : null);
        json.put("timestamp", timestamp);
        json.put("currentIndex", currentIndex);
        if (items != null) {
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("track", item.track);
                itemJson.put("type", item.type != null ? item.type.name() : null);
                array.put(itemJson);
            }
            json.put("items", array);
        }
        return json;
    }

    /**
     * True if the app declares a playlist manager service for this screen (the screen's class name
     * plus "_PlaylistManager"): the playlist is then loaded, expanded and saved by that manager.
     */
    public static boolean isExpandable(Context context) {
        // The service is looked up by the context's runtime class, so a subclass of a screen needs
        // its own manager service.
        Intent intent = new Intent().setClassName(context, context.getClass().getName() + "_PlaylistManager");
        return context.getPackageManager().resolveService(intent, 0) != null;
    }

    /** Nothing is set up lazily here; the class is ready once loaded. */
    public static void ensureInitialized() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /** The item at index, or null for an index that is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The current track, -1 if none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not valid leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key of the track in the audio cache: its uri. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist (path and id), whatever its contents; false for null. */
    public boolean isSameAs(Playlist other) {
        return other != null && EqualityUtils.equal(id, other.id) && EqualityUtils.equal(path, other.path);
    }

    /** Steps back one track, from the first (or none) to the last. Returns the new current index. */
    public int previous() {
        int n = size();
        // Example with 5 tracks: 3 goes to 2, 0 or -1 go to 4, and an empty list gives -1.
        currentIndex = n == 0 ? -1 : currentIndex <= 0 ? n - 1 : currentIndex - 1;
        return currentIndex;
    }

    /**
     * Moves to the next track by the play and repeat modes and returns the new current index. A
     * track that ends is repeated under ONE_TRACK; after the last one the list starts over under
     * ALL_TRACKS, or when the user asks, and otherwise stays on the last track.
     */
    public int next(AdvanceReason reason) {
        int n = size();
        // An empty list ends with no current track, whatever the modes.
        if (n == 0) {
            currentIndex = -1;
        } else if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            // the same track again
        } else if (playMode == PlayMode.SHUFFLE && n > 1) {
            // Shuffle draws until it gets an index other than the current one, so a track never
            // follows itself and the list never runs out. With one track the loop could not end,
            // so that case falls through to the sequential branches.
            int index;
            do {
                index = random.nextInt(n);
            } while (index == currentIndex);
            currentIndex = index;
        } else if (currentIndex + 1 < n) {
            // From -1 this starts at the first track.
            currentIndex++;
        } else {
            // Example with 3 tracks on index 2: END_OF_TRACK under OFF stays on 2, under
            // ALL_TRACKS goes to 0, and a manual next goes to 0 under any mode.
            if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) currentIndex = 0;
        }
        return currentIndex;
    }

    /** Loads (PlaylistFile()) or saves (PlaylistFile(playlist)) a playlist as JSON. */
    public static class PlaylistFile {
        public enum PlaylistFileState { NONE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * load sets LOADING, then LOADED or, on a parse error, FAILED; it checks for CANCELLED
         * between reads and before marking LOADED.
         */
        public volatile PlaylistFileState state = PlaylistFileState.NONE;
        /** The modification time of the loaded file, in ms. */
        public long lastModified;
        /**
         * Null for a file made for loading; write needs it set.
         */
        private final Playlist playlist;
        /**
         * Filled only by a successful parse in load and read by the Playlist constructor.
         */
        JSONObject json;

        public PlaylistFile() {
            playlist = null;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /** Reads the app-private file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) throw new FileNotFoundException(file.getPath());
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks; a cancel seen between chunks returns at once, with json
                // still null, and the finally still closes the stream.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled()) return;
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // The whole file is decoded as UTF-8, matching write.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Only a parse error marks FAILED; a missing or unreadable file throws with the
                // state left at LOADING.
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            // A cancel during parsing keeps CANCELLED even though json is now set.
            if (!isCancelled()) state = PlaylistFileState.LOADED;
        }

        /**
         * Writes the JSON text as UTF-8 bytes with no length prefix; dos is neither flushed nor
         * closed here.
         */
        public void write(DataOutputStream dos) throws IOException {
            try {
                dos.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist: the caller sets the fields, withEntries adds the tracks, build makes it. */
    public static class PlaylistExpander {
        public enum ExpandState { STARTING, EXPANDING, EXPANDED, CANCELLED }

        /**
         * withEntries moves this from STARTING to EXPANDING to EXPANDED. It returns early when it
         * finds CANCELLED, set by cancel.
         */
        public volatile ExpandState state = ExpandState.STARTING;
        public String id;
        public String path;
        public String title;
        public String source;
        public String cacheDir;
        public AudioItem.TrackType trackType;
        public List<AudioItem> items;
        public long timestamp;
        public UpdateMode updateMode;
        public PlayMode playMode;
        public RepeatMode repeatMode;

        /** A seed for the given screen, titled as the screen. */
        public PlaylistExpander(Context context) {
            // Only an Activity supplies a title; other contexts leave it null, and id and path
            // stay null here.
            if (context instanceof Activity) title = String.valueOf(((Activity) context).getTitle());
        }

        /** An expander for the playlist with the given id and base url (its path). */
        public PlaylistExpander(String playlistId, String baseUrl) {
            id = playlistId;
            path = baseUrl;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track per entry of the four arrays (uri, title, description, TrackType name).
         * Arrays that are missing or of different lengths give no tracks.
         */
        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Cleared first, so a rejected or cancelled call never leaves the tracks of an earlier
            // call.
            items = null;
            if (state == ExpandState.CANCELLED) return this;
            state = ExpandState.EXPANDING;
            // Example: three files with two titles give no tracks, yet the call still stamps the
            // time and ends EXPANDED with items null.
            boolean arraysMatch = files != null && titles != null && descriptions != null && trackTypes != null && files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length;
            if (arraysMatch) {
                items = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length; ++i) {
                    // A cancel between tracks returns with the tracks added so far, state
                    // CANCELLED and no new timestamp.
                    if (state == ExpandState.CANCELLED) return this;
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // A name that is not a TrackType makes valueOf throw IllegalArgumentException,
                    // and nothing here catches it.
                    builder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = ExpandState.EXPANDED;
            return this;
        }

        /**
         * Fields are assigned, not copied, so the playlist shares this expander's items list.
         * assetFolder stays null, currentIndex stays -1, and the expand state is recorded as it
         * stands, CANCELLED included.
         */
        public Playlist build() {
            Playlist plist = new Playlist();
            plist.id = plist.playlistId = id;
            plist.path = plist.baseUrl = path;
            plist.title = title;
            plist.source = source;
            plist.cacheDir = cacheDir;
            plist.trackType = trackType;
            plist.items = items;
            plist.timestamp = timestamp;
            plist.updateMode = updateMode;
            plist.playMode = playMode;
            plist.repeatMode = repeatMode;
            plist.expandState = state;
            return plist;
        }
    }
}

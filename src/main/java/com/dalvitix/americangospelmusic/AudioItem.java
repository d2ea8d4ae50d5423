/*
 * Holds one playlist entry and passes it between components as a Parcelable. The Builder sets only
 * uri, title, description and type; artist, album and track are set directly. isSame compares
 * tracks by their normalised uri, while equals and hashCode compare every field. isDownloadable
 * combines the uri's scheme with the track type.
 */
package com.dalvitix.americangospelmusic;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream or remote file given by its URL, or a bundled asset whose
 * uri is relative to the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        LIVE_STREAM, REMOTE_FILE, ASSET;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String track;
    /**
     * May be null; isDownloadable then answers false, and the parcel carries the null through.
     */
    public TrackType type;

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    /** An item with no fields set. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True if the uri is a network (http or https) address. */
    public boolean isUrl() {
        // A null uri, or one without a scheme such as a relative asset path, gives a null scheme
        // and therefore false.
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The asset file of this track: its uri under the playlist's asset folder, or alone for none. */
    public String assetPath(String folder) {
        // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
        // gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be downloaded; a live stream never ends, so it cannot. */
    public boolean isDownloadable() {
        // For example, an https REMOTE_FILE is downloadable, but an https LIVE_STREAM or a file:
        // uri is not.
        return isUrl() && type != null && !type.isLiveStream();
    }

    /** Never null: the trimmed uri without a trailing slash, "" for null. */
    public static String normalizeUri(String uri) {
        if (uri == null) return "";
        String result = uri.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    /** True if both items stand for the same track (same uri after normalizeUri, ignoring case). */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) return true;
        // Items with null uris count as the same track only when both arguments are the same
        // object.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Compares all seven fields, so two items for the same track with different titles are
        // unequal here but the same for isSame.
        return EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
                && EqualityUtils.equal(description, other.description) && EqualityUtils.equal(artist, other.artist)
                && EqualityUtils.equal(album, other.album) && EqualityUtils.equal(track, other.track)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items always have equal hashes.
        return java.util.Arrays.hashCode(new Object[] {uri, title, description, artist, album, track, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(track);
        // The type travels by name, so createFromParcel must read the strings in this same order.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.track = in.readString();
            String typeName = in.readString();
            // valueOf throws for an unknown name; a null name gives a null type.
            item.type = typeName != null ? TrackType.valueOf(typeName) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.velsatia.JustinBieber10000Hours;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset file name (relative to the playlist's audio
 * folder) or an http(s) address.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named in the playlists' track-type arrays. A podcast entry is a feed whose
     * items replace it when the playlist is expanded.
     */
    public enum Type {
        /**
         * Constant names are written to parcels and matched by parse, so renaming one breaks both.
         */
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * The type named in a track-type array (any case); without a known name, an http(s) file
         * is a remote file and anything else an asset.
         */
        public static Type parse(String name, String file) {
            if (name != null) {
                for (Type type : values()) {
                    // Matching trims and ignores case, so " podcast " gives PODCAST.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return isNetworkUri(file) ? REMOTE : ASSET;
        }
    }

    /**
     * matchesTrack compares against this instance by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri = "";
    public String description = "";
    public Type type = Type.ASSET;

    public AudioItem(String uri, String title, String description, Type type) {
        // Null strings become "", so the constructor never leaves uri, title or description null.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    static boolean isNetworkUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The shared item with empty fields that stands for "no item"; it matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matchesTrack(b);
    }

    public boolean matchesTrack(AudioItem other) {
        // Identity is the non-empty uri plus the type: the same uri with another type is another
        // track, and titles and tags are ignored.
        return other != null && other != EMPTY && this != EMPTY && uri.length() > 0
                && uri.equals(other.uri) && type == other.type;
    }

    /**
     * True for a network address, which can be streamed and shared.
     */
    public boolean isStreamable() {
        return isNetworkUri(uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for a remote file, which can be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        // Only REMOTE tracks can be cached, so a STREAM address is streamable but never cacheable.
        return type == Type.REMOTE;
    }

    boolean sameContent(AudioItem other) {
        // Compares only uri, title and type, and unlike matchesTrack it accepts empty items.
        return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.dm.alanwalkermp3fulloffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. For an asset track the uri is the file name inside the playlist's
 * folder; for a URL or live stream it is the address to play.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track types resource array spells these "asset", "url" and
     * "live_stream".
     */
    public enum Type {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Parses a track type string, ignoring case and surrounding blanks. Null or an unknown
         * string gives ASSET.
         */
        public static Type fromString(String s) {
            if (s != null) {
                String name = s.trim();
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri, title, description, artist, album, year;
    public Type type;

    /**
     * A null type is taken as ASSET. Artist, album and year start out null.
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.ASSET;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * True for a URL or a live stream.
     */
    public boolean isUrl() {
        return type == Type.URL || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a plain URL can be downloaded; a live stream has no end.
     */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    /**
     * The one shared empty item (uri and title "").
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both items exist and are equal.
     */
    public static boolean sameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.equals(b);
    }

    /**
     * The uri without surrounding blanks; null becomes "".
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && type == other.type
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uri, title, description, type, artist, album, year});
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
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

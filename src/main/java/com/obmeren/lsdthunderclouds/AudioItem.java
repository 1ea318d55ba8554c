package com.obmeren.lsdthunderclouds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The text fields are never null; an unknown value is "". The uri names
 * a file under assets/&lt;playlist folder&gt;/ for an ASSET item, otherwise a network URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as written in the track_types string-arrays.
     */
    public enum Type {
        ASSET, URL, STREAM, PODCAST;

        /**
         * Only a STREAM is a live stream; it is never cached and has no duration.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps "asset", "url", "stream" or "podcast" to its type. Any other text gives ASSET.
         */
        public static Type fromString(String s) {
            if (s != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(s.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * The shared empty item; its uri "" matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Every item that is not an asset lives on the network, so sharing appends its uri.
     */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache; a live stream cannot.
     */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    public boolean isSameAs(AudioItem o) {
        return o != null && uri.equals(o.uri);
    }

    /**
     * Null-safe: two nulls are the same track, one null is not.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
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
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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

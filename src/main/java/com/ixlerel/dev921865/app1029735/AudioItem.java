/*
 * Describes one playable track and where it comes from, and carries it between components as a
 * Parcelable. Sameness is decided by uri, and the shared empty placeholder is never the same as
 * anything. Parceling writes every field as a string, in one fixed order that the creator reads
 * back.
 */
package com.ixlerel.dev921865.app1029735;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (uri is its name in the playlist's asset folder), a
 * remote file or a live stream (uri is its URL).
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its uri is null, and isSameAs excludes it by identity anyway.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Source.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder that is the same track as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // For example, two items from different playlists with uri "a.mp3" are the same; two items
        // with null uris are not.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Not bundled with the app, so it can be downloaded into the cache unless it is a live stream. */
    public boolean isRemote() {
        // True for REMOTE and LIVE_STREAM.
        return source != Source.ASSET;
    }

    /** Whether others can open the uri: an asset's name means nothing outside the app. */
    public boolean hasShareableUri() {
        // Gives the same answer as isRemote, but answers a different question, so the two can be
        // changed apart.
        return source != Source.ASSET;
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // source must be set, since name() is called on it.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // An unknown name throws IllegalArgumentException.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Describes a track by type, URI, title and description, plus tag fields that can be filled in
 * later; identity rests on URI and title only. The item travels between components as a Parcelable
 * whose fields are written and read back in one fixed order.
 */
package com.mivorio.dev614087.app989456;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file, a stream or a live stream. A feed entry
 * of the resource arrays is not a track; expanding the playlist replaces it with the feed's items.
 */
public class AudioItem implements Parcelable {

    /** The track types of the resource arrays, written there by constant name. */
    public enum TrackType {
        ASSET, REMOTE, STREAM, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its null uri makes isSameItem false for every pair that involves EMPTY, in either position.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET, null, "", "");

    public final TrackType type;
    /** The asset file name (within the playlist's folder) or the address. */
    public final String uri;
    public final String title;
    public final String description;
    /** Tags of the playing track, when known. */
    public String trackNumber;
    public String songTitle;
    public String artist;
    public String album;
    public String year;

    public AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** A sentinel that is the same as no item, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item is never the same as anything, not even another null.
        return a != null && a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        // Type and description are not compared, and TextUtils.equals lets two null titles match;
        // the same URI with titles "A" and "B" gives two different items.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Fetched over the network: remote files and streams. */
    public boolean isRemote() {
        // Every type other than ASSET counts, FEED included.
        return type != TrackType.ASSET;
    }

    public boolean isStream() {
        return type == TrackType.STREAM || type == TrackType.LIVE_STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type goes by constant name so that createFromParcel can rebuild it with valueOf; the
        // nine strings must stay in this order.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackNumber);
        out.writeString(songTitle);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take type, uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.trackNumber = in.readString();
            item.songTitle = in.readString();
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

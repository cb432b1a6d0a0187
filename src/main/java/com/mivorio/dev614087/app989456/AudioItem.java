package com.mivorio.dev614087.app989456;

import android.os.Parcel;
import android.os.Parcelable;

/** A playlist track (only what SetRingtoneService needs, until the playlist code brings the full item). */
public class AudioItem implements Parcelable {

    public String title;
    public String uri;

    /** A track without a scheme ("a.mp3") is a file in the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && uri.indexOf(':') < 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.uri = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

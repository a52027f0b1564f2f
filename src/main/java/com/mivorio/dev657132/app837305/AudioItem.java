package com.mivorio.dev657132.app837305;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it plays from (uri, with its stream kind) and what the screens
 * show of it.
 */
public class AudioItem implements Parcelable {

    /** How a track's uri is played: a file in the app's assets, a remote file, or a live stream. */
    public enum Stream {
        /**
         * ASSET plays from the app's assets; FILE and LIVE play from the network.
         */
        ASSET, FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Stream stream;

    public AudioItem(String uri, String title, String description, Stream stream) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /** A track that matches no real track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Stream.ASSET);
    }

    /** True when both are the same track (same uri), or both are null. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and a track do not.
        return a == null ? b == null : a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // Only the uri counts; the title and stream kind are ignored. TextUtils.equals takes two
        // null uris as equal.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    /** A remote file or a live stream, played from the network. */
    public boolean hasStream() {
        return stream != Stream.ASSET;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isAsset() {
        return stream == Stream.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The stream must be set, since name() on a null stream throws.
        out.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them. The stream is passed as null
            // here and set last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a constant, so renaming one breaks parcels
            // written with the old name.
            item.stream = Stream.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

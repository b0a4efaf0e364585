package com.mivorio.dev622020.app1016058;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Asset tracks name a file under the playlist's asset folder; remote
 * tracks and live streams carry an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track; tag is its spelling in the track-type arrays and the saved JSON. */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live");

        public final String tag;

        TrackType(String tag) {
            this.tag = tag;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type spelled tag (case ignored), or null for any other spelling. */
        public static TrackType fromTag(String tag) {
            for (TrackType t : values()) {
                if (t.tag.equalsIgnoreCase(tag))
                    return t;
            }
            return null;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A sentinel that is the same as no item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for remote files and live streams: their uri is a URL. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /** Same track: both present, with equal uri and type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri) && a.type == b.type;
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
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

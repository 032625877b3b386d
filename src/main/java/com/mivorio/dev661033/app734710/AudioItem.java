package com.mivorio.dev661033.app734710;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is played from ({@link #uri}, relative to the playlist's
 * asset folder for an asset), what the list shows, and the tags read from the file, which the
 * screens fill in once they have read them.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track-types resource arrays name these in lower case
     * ("asset", "remote", "stream").
     */
    public enum TrackType {
        /** A file packaged in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a web server, which can be played from there or downloaded to the cache. */
        REMOTE,
        /** A live stream: it has no end, so it is never downloaded. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track-types array entry names, e.g. "stream". */
        public static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    /** Shared by every caller; matches no real track, since a real track has a uri. */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, and not a live stream, which is the only kind of track that can be downloaded. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** True when the uri is a web address that may be shared with others, i.e. the track is not a packaged asset. */
    public boolean hasWebUri() {
        return type != TrackType.ASSET;
    }

    /** The same track: the same place and the same kind of track. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /** {@link #isSameTrack} for two items either of which may be null; two nulls are the same. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameTrack(second));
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
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            String typeName = source.readString();
            item.type = typeName == null ? null : TrackType.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

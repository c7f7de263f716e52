package com.mivorio.dev842139.app993026;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable so a screen can keep the track it is fetching info for
 * across recreation and hand a track to SetRingtoneService in an intent.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached. The screens' *_track_types arrays name these in lower case:
     * "asset" (a file in the app's assets, under the playlist folder), "file" (a remote file over
     * HTTP, which can be downloaded), "stream" (a live stream, e.g. Shoutcast) and "feed" (an RSS
     * feed, which Playlist.PlaylistBuilder expands into one "file" track per enclosure).
     */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a type as the string arrays spell it ("asset", "file", "stream", "feed").
         */
        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * A placeholder that matches no real track, for code that needs an item to compare against.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Remote tracks come over the network; callers exclude live streams themselves before
     * offering a download.
     */
    public boolean isRemote() {
        return trackType == TrackType.FILE || trackType == TrackType.STREAM;
    }

    /**
     * A web address means something to whoever a share text goes to; an asset name does not.
     */
    public boolean showsUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Two items match when they name the same track: same uri, title and type. Callers that only
     * care about the address compare uris instead.
     */
    public boolean matches(AudioItem other) {
        return other != null
                && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title)
                && trackType == other.trackType;
    }

    /**
     * Null-safe form of matches(): two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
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
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.trackType = TrackType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

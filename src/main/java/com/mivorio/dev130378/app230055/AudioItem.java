package com.mivorio.dev130378.app230055;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its type tells an asset file (uri relative to the playlist's folder in
 * the app's assets), a remote file and a live stream (both http uris) apart.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track. The station arrays name it in lower case ("asset", "remote", "stream").
     */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromCode(String code) {
            return valueOf(code.trim().toUpperCase(Locale.US));
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    /** Tags, known for podcast episodes (feed author, feed title, year published); else null. */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no track, for "nothing is playing here". */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Null-safe sameness: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** The same track: same uri, type, title and description. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && eq(uri, other.uri) && eq(title, other.title)
                && eq(description, other.description);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Fetched over the network (a remote file or a live stream), so it can be cached. */
    public boolean isDownloadable() {
        return type != Type.ASSET;
    }

    /** The uri is a web address worth sharing; an asset path is not. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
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

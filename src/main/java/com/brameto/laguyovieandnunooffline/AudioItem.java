/*
 * A parcelable value: the parcel constructor and writeToParcel handle the same nine fields in the
 * same order, so a field added to one needs the same position in the other. Equality compares
 * every field, while sameTrack compares only the URIs, after trimming, dropping trailing slashes
 * and ignoring case.
 */
package com.brameto.laguyovieandnunooffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Returned by every empty() call; its fields are public, so a change to it is seen by every
     * caller.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String thumbnail;
    public long id;
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        thumbnail = in.readString();
        id = in.readLong();
        // The type travels as its enum name, so it must be non-null when written and a known
        // constant when read.
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can have an offline copy.
     */
    public boolean isCacheable() {
        // A REMOTE item whose uri has no http or https prefix is not cacheable either.
        return type == Type.REMOTE && hasUrl();
    }

    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String u = uri.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * Two items are the same track when both exist and their normalized URIs match.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        return id == other.id && type == other.type
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(thumbnail, other.thumbnail);
    }

    @Override
    public int hashCode() {
        // Covers the same nine fields as equals, so equal items hash alike.
        return java.util.Objects.hash(title, description, uri, album, artist, year, thumbnail, id, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(thumbnail);
        dest.writeLong(id);
        dest.writeString(type.name());
    }

    /**
     * Android rebuilds items from a Parcel through this field, which it finds by name.
     */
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

    /**
     * Sets only uri, title, description and type; the other strings stay null and id stays 0.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type = Type.ASSET;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
